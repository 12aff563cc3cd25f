package com.cisco.anyconnect.vpn.android.ui;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.ConnectProgressState;
import com.cisco.anyconnect.vpn.android.service.ConnectPromptInfoParcel;
import com.cisco.anyconnect.vpn.android.service.IInfoListener;
import com.cisco.anyconnect.vpn.android.service.IPromptHandler;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.NoticeInfo;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.service.StateInfo;
import com.cisco.anyconnect.vpn.android.service.VpnCertificate;
import com.cisco.anyconnect.vpn.android.ui.theme.ThemeManager;
import com.cisco.anyconnect.vpn.android.ui.view.ButtonBar;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.PromptEntry;
import com.cisco.anyconnect.vpn.jni.PromptEntry.PromptType;
import com.cisco.anyconnect.vpn.jni.VPNState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Map.Entry;

/**
 *
 * An Activity which requests credentials for authentication. The LinearLayout is inserted inside the ScrollView which is inserted inside
 * the container LinearLayout.
 */
public class CredentialActivity extends ACActivity
{
    /** The id for the different requests that originate from the resultant of sub-activities */
    private static final int REQUEST_CERT_BANNER         = 1;
    
    /** String reference to entity name */
    private static final String ENTITY_NAME = "CredentialActivity";

    /** Handler */
    private final Handler mHandler = new Handler();

    /** The service connection manager */
    private ServiceConnectionManager mServiceConnMgr;

    /** The user prompt info received from VpnService */
    private ConnectPromptInfoParcel mPromptInfo;
    /** Display properties for the prompt entries, indexed by prompt entry name */
    private HashMap<String, HashMap<String, Boolean>> mCredentialDisplayProperties;
    /** True once the user has submitted or cancelled */
    private boolean mHasUserResponded;
    /** Generate the UI for the first time */
    private boolean mIsFirstCredGeneration = true;
    private boolean mIsFirstUserPromptCB;

    private PackageItemInfo mParent;

    /** The container that holds the Credential Dialog */
    private LinearLayout mCredentialContainer;

    /** The linear layout that holds the whole credential activity */
    private LinearLayout mLinearLayout;
    /** The scroll view that holds the linear layout */
    private ScrollView mSV;
    /** The container which holds the Certificate Banner */
    private TextView mTV_banner;
    /** the hash map of view objects in the linear layout indexed by prompt entry name */
    private Hashtable<String, View> mCredHash;
    private final Hashtable<String, String> mCachedCredMap = new Hashtable<String, String>();
    /** Display 'Show Password' check box */
    private CheckBox mShowPasswordCheckbox;

    /** layout inflater */
    private LayoutInflater mInflater;

    /** Spinner creation flag: 1: completed, 0: incomplete */
    private int mSpinnerCreationFlag;
    /** A list containing the names of the group */
    private ArrayList<String> mTGlist;

    /** Progress dialog shown while the tunnel group changes */
    private ProgressDialog mTunnelGroupChangeDlg;

    
    /**
     * The prompt handler for the handling AnyConnect Service Prompt callbacks.
     */
    private IPromptHandler mPromptHandler = new IPromptHandler.Stub()
    {
        /**
         * Banner prompts are not expected here.
         *
         * @param state The banner text
         */
        @Override
        public void BannerCB(String state)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                   "encountered unexpected BannerCB");
        }

        /**
         * Show the certificate banner so user can accept/deny certificate
         */
        @Override
        public void CertBannerCB(final String banner, final byte[] certData, final String[] confirmReasons, final boolean allowImport)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent("com.cisco.anyconnect.vpn.android.BANNER_ACTIVITY_SHOW_INTENT");
                    i.putExtra("KEY_BANNER_STRING", banner);
                    i.putExtra("KEY_BANNER_CERTIFICATE", new VpnCertificate(certData));
                    i.putExtra("IMPORT_ALLOWED", allowImport);
                    if ((confirmReasons != null) && (confirmReasons.length != 0)) {
                        i.putExtra("CONFIRM_REASONS", confirmReasons);
                    }
                    startActivityForResult(i, REQUEST_CERT_BANNER);
                }
            });
        }
        
        /**
         * Populates the loaded views with the data from the VPN Service
         *
         * @param connectPrompt A structure holding all information CredentialActivity needs to know
         */
        @Override
        public void UserPromptCB(final ConnectPromptInfoParcel connectPrompt)
            throws RemoteException
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mIsFirstUserPromptCB) {
                        mIsFirstUserPromptCB = false;
                        //First UserPrompt callback received after creating the activity is the same 
                        //(possibly invalid) as the Intent extras passed into onCreate() 
                    } else {
                        mCredentialDisplayProperties = null;
                        genCredDialog(connectPrompt);
                    }
                }
            });
        }

        @Override
        public Intent GetStartIntent()
            throws RemoteException {
            return null;
        }
    };

    /**
     * The button OK click listener
     */
    private OnClickListener button_ok_listen = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            IVpnService vpnService = mServiceConnMgr.GetService();
            if (vpnService == null) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "Failed to submit user credentials due to NULL VpnService");
                Globals.OnTerminalError(CredentialActivity.this, UITranslator.getString(R.string.failed_to_connect_to_service));
            } else {
                AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onclick");

                // Send user sign on values to VPN Service
                String tmp;
                for (int i = 0; i < mPromptInfo.entries.length; i++) {
                    PromptEntry entry = mPromptInfo.entries[i];

                    if (entry.isVisible && entry.type == PromptEntry.PromptType.Prompt_Input) {
                        entry.value = ((EditText)mCredHash.get(entry.name)).getText().toString();
                    } else if (entry.isVisible && entry.type == PromptEntry.PromptType.Prompt_Password) {
                        // An empty password field keeps the previous value
                        tmp = ((EditText)mCredHash.get(entry.name)).getText().toString();
                        if (tmp.length() != 0) {
                            entry.value = tmp;
                        }
                    }
                }

                if (mParent != null) {
                    Intent i = new Intent("com.cisco.anyconnect.vpn.android.AUTHENTICATION_RESULT_USER_PROMPTS");
                    Bundle b = new Bundle();
                    b.putParcelable("com.cisco.anyconnect.vpn.android.AUTHENTICATION_RESULT_USER_PROMPTS", mPromptInfo);
                    i.putExtras(b);
                    i.setComponent(new ComponentName(mParent.packageName, mParent.name));
     
                    try {
                        if (mParent instanceof ActivityInfo) {
                            startActivity(i);
                        } else {
                            startService(i);
                        }
                    } catch (Exception ex) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                "Failed to send Credential Submission Notification to parent", ex);
                    }
                }

                // Send the credentials and finish
                onUserSubmit();
            }
        }
    };

    /**
     * The click listener for the spinner toggle (dropdown)
     */
    private OnItemSelectedListener spinner_select = new OnItemSelectedListener()
    {
        @Override
        public void onNothingSelected(AdapterView<?> arg0)
        {}

        @Override
        public void onItemSelected(AdapterView<?> parent, View arg1, int position, long arg3)
        {
            IVpnService vpnService = mServiceConnMgr.GetService();
            if (vpnService == null) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to change tunnel group selection due to NULL VpnService");
                Globals.OnTerminalError(CredentialActivity.this, UITranslator.getString(R.string.failed_to_connect_to_service));
            } else {
                // user selected something new... get new tunnel group list
                if (mSpinnerCreationFlag == 1) {
                    try {
                        cacheCredentials();
                        mServiceConnMgr.GetService().SetNewTunnelGroup(mTGlist.get(position));
                        
                        //notify user of possible delay
                        showTunnelGroupChangeDialog();
                        
                        //disable all credential fields
                        for (int i = 0; i < mPromptInfo.entries.length; i++) {
                            PromptEntry entry = mPromptInfo.entries[i];
                            if (PromptType.Prompt_Input == entry.type
                               || PromptType.Prompt_Password == entry.type)
                            {
                                EditText et = (EditText)mCredHash.get(entry.name);
                                if (et != null) {
                                    et.setEnabled(false);
                                }
                            }
                        }
                        
                    } catch (RemoteException ex) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException on VpnService.SetNewTunnelGroup");
                        Globals.OnTerminalError(CredentialActivity.this, UITranslator.getString(R.string.failed_to_connect_to_service));
                        return;
                    }
                }

                mSpinnerCreationFlag = 1;
            }
        }
    };

    /**
     * The button cancel click listener
     */
    private OnClickListener button_cancel_listen = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            onUserCancel();
        }
    };

    /**
     * The Acquire Certificate button click listener
     */
    private OnClickListener button_cert_enroll_listen = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            mPromptInfo.useEnrollmentCA = true;
            onUserSubmit(); // submit without collecting data from fields
        }
    };

    /**
     * The Show password checkbox listener
     */
    private OnClickListener show_password_listen = new OnClickListener()
    {
        @Override
        public void onClick(View v) {

            if (v == mShowPasswordCheckbox) {
                int i;
                for (i = 0; i < mPromptInfo.entries.length; i++) {
                    PromptEntry entry = mPromptInfo.entries[i];

                    if (entry.isVisible && entry.type == PromptType.Prompt_Password) {
                        EditText password_field = (EditText)mCredHash.get(entry.name);
                        if (password_field != null) {
                            // Found password field - change visibility
                            int input_type = password_field.getInputType();
                            if (mShowPasswordCheckbox.isChecked()) {
                                // Show password
                                input_type = input_type & (~InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            } else {
                                // Hide password
                                input_type = input_type | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                            }
                            password_field.setInputType(input_type);
                        }
                    }
                }
            }
        }
    };
    
    /**
     * The information listener for the handling of AnyConnect App and Service information events.
     */
    private IInfoListener mInfoListener = new IInfoListener.Stub()
    {
        /**
         * Called when the state of the AnyConnect Service changes.
         *
         * @param stateInfo A structure holding all information CredentialActivity needs to know about a state change of AnyConnect Service
         */
        @Override
        public void StateCB(StateInfo stateInfo)
            throws RemoteException
        {
            if (VPNState.DISCONNECTED == stateInfo.getState() || VPNState.DISCONNECTING == stateInfo.getState()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tryDismissTunnelGroupChangeDialog();
                    }
                });
            }
        }

        /**
         * Notices are not handled here.
         *
         * @param notices a structure holding any messages needed to display notices to user
         */
        @Override
        public void NoticeCB(NoticeInfo notices)
            throws RemoteException
        {
        }

        @Override
        public void ConnectInProgressCB(ConnectProgressState state)
            throws RemoteException
        {
        }
    };
    
    private void cacheCredentials()
    {
        if (mCredHash != null) {
            // Save off the prompt entries
            for (final PromptEntry promptEntry : mPromptInfo.entries) {
                if (promptEntry.isVisible && 
                        (PromptType.Prompt_Input == promptEntry.type || PromptType.Prompt_Password == promptEntry.type))
                {
                    if (promptEntry.value != null) {
                        mCachedCredMap.put(promptEntry.name, promptEntry.value);
                    }
                }
            }

            // Save off the field entries
            for (final Entry<String, View> entry : mCredHash.entrySet()) {
                if (entry.getValue() instanceof TextView) {
                    TextView textView = (TextView)entry.getValue();
                    if (textView.getText().length() > 0) {
                        mCachedCredMap.put(entry.getKey(), textView.getText().toString());
                    }
                }
            }
        }
    }

    // Populate sign-on fields with previously entered user input
    void populateCachedCredentials() {
        for (PromptEntry promptEntry : mPromptInfo.entries) {
            if (promptEntry.isVisible) {
                String cachedValue = mCachedCredMap.get(promptEntry.name);
                if (cachedValue != null) {
                    promptEntry.value = cachedValue;
                }
            }
        }
    }

    /**
     * Activity call back mechanism
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onCreate");
        mIsFirstUserPromptCB = true;
        
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        Bundle b = i.getExtras();

        mPromptInfo = (ConnectPromptInfoParcel)b.getParcelable("com.cisco.anyconnect.vpn.android.AUTHENTICATION_SHOW_KEY_USER_PROMPTS");
        mCredentialDisplayProperties = (HashMap<String, HashMap<String, Boolean>>)b
                .getSerializable("CredentialDisplayPropterties");

        // Only an ActivityInfo or ServiceInfo parent can be notified.
        Parcelable parentInfo = b.getParcelable("ParentInfo");
        if (parentInfo != null) {
            if (!(  parentInfo instanceof ServiceInfo)
                 && !(parentInfo instanceof ActivityInfo))
            {
                // Invalid parent type... don't notify.
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "Parent Info specified but is of invalid type- must be ActivityInfo or ServiceInfo");
            } else {
                mParent = (PackageItemInfo)parentInfo;
            }
        }
        
        mSpinnerCreationFlag = 0;
        mCredHash = new Hashtable<String, View>();
        mInflater = ThemeManager.GetLayoutInflater(this);

        // inflate the container to hold the cert banner, scroll view, and button bar
        mCredentialContainer = (LinearLayout)mInflater.inflate(R.layout.credential_container, null);

        mTV_banner = (TextView)mInflater.inflate(R.layout.credential_banner, null);

        // inflate the scroll layout, inserting into container
        mSV = (ScrollView)mInflater.inflate(R.layout.credential_scroll, mCredentialContainer)
                .findViewById(R.id.credential_scroll);
        if (mSV == null) {
            Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
        } else {
            // inflate the linear layout, adding to scroller
            mLinearLayout = (LinearLayout)mInflater.inflate(R.layout.credential_layout, mSV)
                    .findViewById(R.id.credential_layout);
            if (mLinearLayout == null) {
                Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
            } else {
                // inflate the button bar, adding to container
                ButtonBar buttonBar = (ButtonBar)mInflater.inflate(R.layout.ok_cancel, mCredentialContainer)
                        .findViewById(R.id.credential_ok_cancel);

                if (buttonBar == null) {
                    Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
                } else {
                    buttonBar.setPositiveButtonOnClickListener(button_ok_listen);
                    buttonBar.setNegativeButtonOnClickListener(button_cancel_listen);
                    mTGlist = new ArrayList<String>();
                    genCredDialog(mPromptInfo);
                    
                    // Create the service connection manager and activate
                    mServiceConnMgr = new ServiceConnectionManager(new ServiceConnectionCB(this) {
                        @Override
                        public void OnServiceConnected(IVpnService vpnService) {
                            // Register prompt handler
                            try {
                                boolean stat = vpnService.RegisterPromptHandler(mPromptHandler);
                                if (!stat) {
                                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RegisterPromptHandler failed");
                                    Globals.OnTerminalError(CredentialActivity.this, UITranslator.getString(R.string.failed_to_connect_to_service));
                                } else {
                                    if (!vpnService.RegisterInfoListener(mInfoListener)) {
                                    	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RegisterInfoListener failed");

                                    	// Try to unregister Prompt Handler
                                        vpnService.UnregisterPromptHandler(mPromptHandler);
                                        Globals.OnTerminalError(CredentialActivity.this, UITranslator.getString(R.string.failed_to_connect_to_service));
                                    }
                                }
                            } catch (RemoteException ex) {
                                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RegisterPromptHandler failed");
                                Globals.OnTerminalError(CredentialActivity.this, UITranslator.getString(R.string.failed_to_connect_to_service));
                            }
                        }
                        @Override
                        public void OnServiceWillDisconnect(IVpnService vpnService, boolean isForcedShutdown, String shutdownMsg) {
                            try {
                                // Unregister prompt handler
                                boolean stat = vpnService.UnregisterPromptHandler(mPromptHandler);
                                if (!stat) {
                                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "UnregisterPromptHandler failed");
                                }
                                if (!vpnService.UnregisterInfoListener(mInfoListener)) {
                                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "UnregisterInfoListener failed");
                                }
                            } catch (RemoteException ex) {
                                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException occurred while unregistering callbacks");
                            }

                            if (isForcedShutdown) {
                                //It was a forced shutdown, so the activity must exit. 
                                if (shutdownMsg.length() > 0) {
                                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, shutdownMsg);
                                    Globals.OnTerminalError(CredentialActivity.this, shutdownMsg);
                                } else {
                                    finish();
                                }
                            }
                        }
                    });
                    boolean stat = mServiceConnMgr.Activate();
                    if (!stat) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "ServiceConnMgr.Activate failed");
                        Globals.OnTerminalError(this, UITranslator.getString(R.string.failed_to_connect_to_service));
                    }
                }
            }
        }
    }
    
    @Override
    protected void onResume() {
        mServiceConnMgr.OnVisibilityChange(true);
        super.onResume();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	finish();
    }
    
    @Override
    protected void onPause() {
        mServiceConnMgr.OnVisibilityChange(false);
        super.onPause();
    }
    
    @Override
    public void onDestroy()
    {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onDestroy");
        tryDismissTunnelGroupChangeDialog();

        // Deactivate the service connection manager
        mServiceConnMgr.Deactivate();

        super.onDestroy();
    }

    /*
     * Pressing back while the dialogue is displayed cancels the connection attempt.
     */
    @Override
    public void onBackPressed()
    {
        // Mark the prompt info as cancelled and let VpnService know.
        onUserCancel();
        super.onBackPressed();
    }

    /**
     * Generates the credential dialog (manual sign on). It clears any views that might be left around from a re-generation.
     *
     * @param connectPrompt The parcelable object that contains all the data which the GUI is to display
     */
    private void genCredDialog(ConnectPromptInfoParcel connectPrompt)
    {
        tryDismissTunnelGroupChangeDialog();

        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "genCredDialog");

        mPromptInfo = connectPrompt;
        populateCachedCredentials();
        
        mCredHash.clear();

        // Clear the current views
        mLinearLayout.removeAllViews();

        {
            View promptMessage = mInflater.inflate(R.layout.credential_header, null);
            if (promptMessage != null) {
                TextView tv_promptMessage = (TextView)promptMessage.findViewById(R.id.tv_header);
                if (tv_promptMessage != null) {
                    tv_promptMessage.setText(mPromptInfo.message);
                    mLinearLayout.addView(promptMessage);
                }
            }
        }
        // Add all views that are required.
        ArrayList<View> currentPromptEntryViews = new ArrayList<View>();
        int c; // combo box index
        int lastPasswordIndex = -1;
        boolean focusSet = false;

        for (int i = 0; i < mPromptInfo.entries.length; i++) {
            PromptEntry entry = mPromptInfo.entries[i];
            currentPromptEntryViews.clear(); // Cleared for every entry i.
            c = -1;

            if (entry.isVisible) {
                if (entry.type == PromptType.Prompt_Combo) {
                    if (entry.comboValues.length == 0) {
                        continue;
                    }
                    // Inflate the layout with a temporary LinearLayout as the parent then
                    // remove the newly inflated views in order to have them require a unique parent.
                    LinearLayout tempLayout = (LinearLayout)mInflater.inflate(R.layout.prompt_type_combo, new LinearLayout(this),true);

                    if (tempLayout == null) {
                        Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
                        return;
                    }
                    
                    TextView tv_combo = (TextView)tempLayout.findViewById(R.id.tv_PromptEntry_Combo);
                    Spinner sp_combo = (Spinner)tempLayout.findViewById(R.id.sp_PromptEntry_Combo);
                    if (tv_combo == null || sp_combo == null) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Could not find spHeader or spCombo after inflation.");
                        Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
                        return;
                    }

                    ArrayList<String> combolist = new ArrayList<String>();

                    for (int j = 0; j < entry.comboValues.length; j++) {
                        combolist.add(entry.comboValues[j]);
                        if (entry.value.equals(entry.comboValues[j])) {
                            c = j;
                        }
                    }

                    ArrayAdapter<String> comboadapt = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, combolist);
                    comboadapt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    sp_combo.setAdapter(comboadapt);

                    if (entry.name.equals("group_list")) {
                        mSpinnerCreationFlag = 0;
                        mTGlist = combolist;
                        sp_combo.setOnItemSelectedListener(spinner_select);
                        if (c != -1) {
                            sp_combo.setSelection(c);
                        }
                    }

                    tv_combo.setText(entry.getTrimmedLabel());
                    mCredHash.put(entry.name, sp_combo);
                    tempLayout.removeView(tv_combo);
                    tempLayout.removeView(sp_combo);

                    currentPromptEntryViews.add(tv_combo);
                    currentPromptEntryViews.add(sp_combo);
                } else if (entry.type == PromptType.Prompt_Input) {
                    // Inflate the layout with a temporary LinearLayout as the parent then
                    // remove the newly inflated views in order to have them require a unique parent.
                    LinearLayout tempLayout = (LinearLayout)mInflater.inflate(R.layout.prompt_type_input, new LinearLayout(this), true);

                    if (tempLayout == null) {
                        Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
                        return;
                    }

                    EditText et_input = (EditText)tempLayout.findViewById(R.id.et_PromptEntry_Input);
                    TextView tv_input = (TextView)tempLayout.findViewById(R.id.tv_PromptEntry_Input);

                    if (et_input == null || tv_input == null) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Could not find et_input or tv_input after inflation.");
                        Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
                        return;
                    }

                    tv_input.setText(entry.getTrimmedLabel());
                    et_input.setText(entry.value);

                    mCredHash.put(entry.name, et_input);
                    tempLayout.removeView(tv_input);
                    tempLayout.removeView(et_input);

                    currentPromptEntryViews.add(tv_input);
                    currentPromptEntryViews.add(et_input);

                    if (!focusSet && entry.isEnabled)
                    {
                        // show soft keyboard + focus on first editable edittext (username, if any)
                        showSoftKeyboard(et_input);
                        focusSet = true;
                    }
                } else if (entry.type == PromptType.Prompt_Password) {
                    // Inflate the layout with a temporary LinearLayout as the parent then
                    // remove the newly inflated views in order to have them require a unique parent.
                    LinearLayout tempLayout = (LinearLayout)mInflater.inflate(R.layout.prompt_type_password, new LinearLayout(this), true);

                    if (tempLayout == null) {
                        Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
                        return;
                    }

                    EditText et_password = (EditText)tempLayout.findViewById(R.id.et_password);
                    TextView tv_password = (TextView)tempLayout.findViewById(R.id.tv_password);

                    if (et_password == null || tv_password == null) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Could not find et_password or tv_password after inflation.");
                        Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
                        return;
                    }

                    tv_password.setText(entry.getTrimmedLabel());
                    if (entry.value != null && entry.value.length() != 0) {
                        et_password.setHint(R.string.credentials_password_unchanged);
                    }

                    mCredHash.put(entry.name, et_password);
                    tempLayout.removeView(tv_password);
                    tempLayout.removeView(et_password);

                    currentPromptEntryViews.add(tv_password);
                    currentPromptEntryViews.add(et_password);

                    if (!focusSet && entry.isEnabled)
                    {
                        // show soft keyboard + focus on first editable edittext
                        showSoftKeyboard(et_password);
                        focusSet = true;
                    }
                } else if (entry.type == PromptType.Prompt_Banner) {
                    // Write the banner due to the need for a different view.
                    TextView tv_banner = (TextView)mTV_banner.findViewById(R.id.tv_banner);
                    if (tv_banner == null) {
                        Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
                        return;
                    }
                    if (tv_banner != null) {
                        tv_banner.setText(entry.value);
                    }
                } else if (entry.type == PromptType.Prompt_Header) {
                    TextView tv_header = (TextView)mInflater.inflate(R.layout.credential_header, null);

                    if (tv_header == null) {
                        Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
                        return;
                    }

                    tv_header.setText(entry.value);
                    currentPromptEntryViews.add(tv_header);
                }

                /*
                 * Now add the elements to the view.
                 */
                int index = 0;
                for (View v : currentPromptEntryViews) {
                    if (mCredentialDisplayProperties != null && mCredentialDisplayProperties.containsKey(entry.name)) {
                        Map<String, Boolean> promptEntryDisplayProperties = mCredentialDisplayProperties.get(entry.name);
                        v = applyDisplayProperties(v, promptEntryDisplayProperties);
                    }

                    if (!entry.isEnabled) {
                        v.setEnabled(false);
                        if (v instanceof EditText) {
                            v.setFocusable(false);

                            EditText e = (EditText)v;
                            if (index < currentPromptEntryViews.size() - 1) {
                                // If there are more elements to add after this then show next on IME.
                                e.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                            } else {
                                // This is the last element that should be added
                                e.setImeOptions(EditorInfo.IME_ACTION_DONE);
                            }
                        }
                    }
                    index++;

                    mLinearLayout.addView(v);
                }

                //keep track of last password entry so we can place the 'Show Password' in the correct location
                if (entry.type == PromptType.Prompt_Password) {
                    lastPasswordIndex = mLinearLayout.getChildCount();
                }
            }
        }
        if (mPromptInfo.hasEnrollmentCA) {
            Button b_cert = (Button)mInflater.inflate(R.layout.cert_enroll, null);
            if (b_cert != null) {
                b_cert.setOnClickListener(button_cert_enroll_listen);
                mLinearLayout.addView(b_cert);
            }
        }

        // Add 'Show Password checkbox
        if (-1 != lastPasswordIndex) {
            LinearLayout tempLayout = (LinearLayout)mInflater.inflate(R.layout.prompt_type_show_password, new LinearLayout(this), true);
            if (tempLayout == null) {
                Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
                return;
            }

            mShowPasswordCheckbox = (CheckBox)tempLayout.findViewById(R.id.cb_show_password);
            if (mShowPasswordCheckbox == null) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Could not find cb_show_password after inflation.");
                Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
                return;
            }

            mShowPasswordCheckbox.setOnClickListener(show_password_listen);

            tempLayout.removeView(mShowPasswordCheckbox);
            mLinearLayout.addView(mShowPasswordCheckbox, lastPasswordIndex);
        }

        mLinearLayout.addView(mTV_banner);

        if (!focusSet)
        {
            // focus on first editable editText could not be done earlier before render.
            // need user to show soft keyboard now
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }

        // View configuration
        setContentView(mCredentialContainer);

        ViewGroup.LayoutParams params = mCredentialContainer.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mCredentialContainer.setLayoutParams(params);

        ThemeManager.ApplyExternalTheme(mCredentialContainer);
    }

    private View applyDisplayProperties(View v, Map<String, Boolean> displayProperties) {
        // Handle credential display properties
        if (displayProperties.containsKey("editable") && !displayProperties.get("editable")) {
            v.setEnabled(false); //make non-editable
            v.setFocusable(false);
        }

        if (displayProperties.containsKey("visible") && !displayProperties.get("visible")) {
            v.setVisibility(View.GONE); //make invisible
        }

        return v;
    }

    /**
     * Whenever the user cancels this activity, the response should be sent immediately since the VPN service is waiting for UI response.
     */
    private void onUserCancel()
    {
        if (!mHasUserResponded) {
            mHasUserResponded = true;
            
            finish();

            IVpnService vpnService = mServiceConnMgr.GetService();
            if (vpnService == null) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected NULL VpnService");
            } else {
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "User cancelled manual PKCS12 import");
                mPromptInfo.isCancelled = true;
                try {
                    vpnService.UserSubmit(mPromptInfo);
                } catch (RemoteException ex) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException in UserSubmit", ex);
                }
            }            
        }
    }

    private void onUserSubmit()
    {
        if (!mHasUserResponded) {
            mHasUserResponded = true;

            finish();

            IVpnService vpnService = mServiceConnMgr.GetService();
            if (vpnService == null) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected NULL VpnService");
            } else {
                try {
                    vpnService.UserSubmit(mPromptInfo);
                } catch (RemoteException ex) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException occurred on VpnService RemoteException");
                    Globals.OnTerminalError(this, UITranslator.getString(R.string.failed_to_connect_to_service));
                    return;
                }
                
                // Release the service connection
                mServiceConnMgr.Deactivate();
            }
        }
    }

    private void onCertBannerResponse(boolean accepted) {
        if (!accepted) {
            //perform user-cancel logic
            onUserCancel();
        }
    }

    /**
     *  Handle the result from the Cert Banner activity
     */
    @Override 
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_CERT_BANNER:
            onCertBannerResponse(resultCode == RESULT_OK);
            break;
        default:
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected request: " + requestCode);
        }
    }

    private void showSoftKeyboard(final EditText et)
    {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                et.setFocusableInTouchMode(true);
                et.setFocusable(true);
                et.requestFocus();

                if (!mIsFirstCredGeneration)
                {
                    //NOTE: this can only be called in the MainThread once the EditText View is rendered
                    //mIsFirstCredGeneration accounts for this 
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                    imm.toggleSoftInputFromWindow(et.getWindowToken(), 0, 0);
                }

                mIsFirstCredGeneration = false;
            }
        });        
    }
    
    private void showTunnelGroupChangeDialog() {
        createTunnelGroupChangeDialog();

        mTunnelGroupChangeDlg.setMessage(UITranslator.getString(R.string.tunnel_group_change));
        mTunnelGroupChangeDlg.show();        
    }
    
    private void tryDismissTunnelGroupChangeDialog() {
        if (mTunnelGroupChangeDlg != null) {
            mTunnelGroupChangeDlg.dismiss();
            
            mTunnelGroupChangeDlg = null;
        }        
    }

    private void createTunnelGroupChangeDialog() {        
        if (mTunnelGroupChangeDlg != null) {
            mTunnelGroupChangeDlg.dismiss();
        }
        
        mTunnelGroupChangeDlg = new ProgressDialog(this);
        mTunnelGroupChangeDlg.setIndeterminate(true);
        mTunnelGroupChangeDlg.setCancelable(false);
        
        // Make sure Search key and Menu key are ignored at this point.
        mTunnelGroupChangeDlg.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_SEARCH == keyCode) || (KeyEvent.KEYCODE_MENU == keyCode)) {
                    return true;
                } else {
                    return false;
                }
            }
        });
    }
}
