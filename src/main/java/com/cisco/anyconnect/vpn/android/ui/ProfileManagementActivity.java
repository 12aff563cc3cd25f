/*
 * Displays the VPN profile held by the bound VPN service and offers two tools: import a profile
 * (from a picked file or a typed URI) and delete the current profile. onCreate activates the
 * service connection, and the screen's content view, list adapter and first profile load are set
 * up only in OnServiceConnected, once mVpnService is available. Imports run through
 * ProfileImporter, which reports back through this class's IImportOperationCB methods: a spinner
 * at the start, an optional yes/no alert, and a final result that reloads the profile. Dialogs and
 * the spinner are kept in fields so clearPopups can cancel them when an import ends or the
 * activity is destroyed.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.ICertificateListener;
import com.cisco.anyconnect.vpn.android.service.IPromptHandler;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.service.helpers.uri.FileRetriever;
import com.cisco.anyconnect.vpn.android.service.helpers.uri.IImportOperationCB;
import com.cisco.anyconnect.vpn.android.service.helpers.uri.ProfileImporter;
import com.cisco.anyconnect.vpn.android.ui.helpers.BaseToolsActivity;
import com.cisco.anyconnect.vpn.android.ui.helpers.ExpansionHandler;
import com.cisco.anyconnect.vpn.android.ui.helpers.IToolOnClickCB;
import com.cisco.anyconnect.vpn.android.ui.helpers.ToolsAdapter;
import com.cisco.anyconnect.vpn.android.ui.preferences.LocalPersistenceManager;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.Map;

public class ProfileManagementActivity extends BaseToolsActivity implements IImportOperationCB {

	private static final String ENTITY_NAME = "ProfileManagmentActivity";
	private IVpnService mVpnService;
	/**
	 * Set inside the UI-thread runnable of exitActivity and never reset.
	 */
	private boolean mExitInProgress = false;

	/**
	 * Profiles longer than this many characters are cut for display. For example, a
	 * 60000-character profile shows the truncation notice, a blank line and its first 50000
	 * characters.
	 */
	private final int MAX_DISPLAY_PROFILE_SIZE = 50000;
	/**
	 * Used only as the import tool's id in the tool list. onActivityResult never receives it as a
	 * request code.
	 */
	private static final int PROFILE_URI_IMPORT_REQUEST_ID = 5;
	/**
	 * Request code for the file picker. It is the only code onActivityResult acts on.
	 */
	private static final int PROFILE_FILE_IMPORT_REQUEST_ID = 6;
	/**
	 * Also the delete tool's id, which getProfileContents uses to enable or disable that tool.
	 */
	private static final int PROFILE_DELETE_REQUEST_ID = 7;

	private TextView mProfileView;
	private ProgressDialog mSpinner;
	private AlertDialog mDialog;
	private AlertDialog mUriImportDialog; 
	private ExpansionHandler mExpansion;

	/**
	 * A saved URI is prefilled only when it is longer than this. A 4-character string is not
	 * restored; a 5-character one is.
	 */
	private final int MIN_URI_LEN = 4;
	private LocalPersistenceManager mPersistMgr;
	private String mImportURIStr;
	/**
	 * Key in the "UserPreferences" shared preferences that stores the last URI entered, so the URI
	 * popup can offer it again.
	 */
	private final String CERT_IMPORT_URI_KEY = "uri_profile";

        /**
         * Asks for confirmation before deleting. On yes, a false result or a RemoteException
         * dismisses the dialog and raises a terminal error. Success shows a toast, reloads the
         * profile view and expands it.
         */
        private IToolOnClickCB mDeleteButtonListener = new IToolOnClickCB(){
        
                @Override
                public void onClick() {
                        if(null==mVpnService)
                        {
                                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unexpected null VPNservice in delete handler" );
                                return;
                        }

                        AlertDialog.Builder b = new AlertDialog.Builder(ProfileManagementActivity.this);
                        b.setMessage(UITranslator.getString(R.string.profile_delete_confirm_message));
                        b.setTitle(UITranslator.getString(R.string.prompt_profile_delete_title));
                        b.setPositiveButton(UITranslator.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                        try {
                                                boolean stat=mVpnService.DeleteCurrentProfile();
                                                if(!stat)
                                                {
                                                        dialog.dismiss();
                                                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "could not delete the profile" );							
                                                        Globals.OnTerminalError(ProfileManagementActivity.this, UITranslator.getString(R.string.could_not_delete_profile));
                                                        return;
                                                }
                                        }
                                        catch (RemoteException e) {
                                                dialog.dismiss();
                                                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "remote exception thrown trying to get profile contents" );
                                                Globals.OnTerminalError(ProfileManagementActivity.this, UITranslator.getString(R.string.could_not_get_profile_contents));
                                                return;
                                        } 
                                        dialog.dismiss();
                                        Toast.makeText(ProfileManagementActivity.this, UITranslator.getString(R.string.delete_profile_success), Toast.LENGTH_SHORT).show();
                                        // Reloading after the delete also disables the delete tool
                                        // when no profile is left.
                                        getProfileContents();
                                        mExpansion.setExpanded(true);
                                }
                        });

                        b.setNegativeButton(UITranslator.getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                }
                        });

                        b.show();
                }
        };


	private IToolOnClickCB mImportButtonListener = new IToolOnClickCB(){
		@Override
		public void onClick() {
			if(null==mVpnService)
			{
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unexpected null VPNservice in delete handler" );
				return;
			}

			final CharSequence[] items = {UITranslator.getString(R.string.profile_import_popup_filesystem),UITranslator.getString(R.string.profile_import_popup_uri)};

			AlertDialog.Builder builder = new AlertDialog.Builder(ProfileManagementActivity.this);
			builder.setTitle(UITranslator.getString(R.string.profile_import_profile_popup_title));
			// The item index follows the order of the items array: 0 opens the file picker, 1
			// opens the URI popup.
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch (item)
					{
					case 0:
					{
						Intent intent = new Intent("com.cisco.anyconnect.vpn.android.FILE_PICKER_SHOW_INTENT");
						Bundle extras = new Bundle();
						extras.putString("INSTRUCTION_TEXT", UITranslator.getString(R.string.profile_picker_instruction_text));
						intent.putExtras(extras);
						// The picked path comes back through onActivityResult under this request
						// code.
						startActivityForResult(intent, PROFILE_FILE_IMPORT_REQUEST_ID);
					}
					break;
					case 1:
						importURIpopup();
						break;
					default:break;
					}
				}
			});

			AlertDialog ad = builder.create();
			ad.show();
		}
	};


	/**
	 * Builds the URI entry dialog, prefilled with the last stored URI when it is long enough. OK
	 * passes the typed text to setImportURI. The dialog is kept in mUriImportDialog so clearPopups
	 * can cancel it.
	 */
	private void importURIpopup()
	{
		int dateStrId = R.layout.uri_import_popup_edittext;
		LayoutInflater inflater = LayoutInflater.from(this);
		View dateEntryView = inflater.inflate(dateStrId, null);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(R.string.profile_uri_import_uri_label);
		dialogBuilder.setView(dateEntryView);

		final EditText uriStringTV = (EditText) dateEntryView.findViewById(R.id.url);
		// restore values from the previous execution
		mImportURIStr = mPersistMgr.GetStringProperty(CERT_IMPORT_URI_KEY, "");
		if (null != mImportURIStr && MIN_URI_LEN < mImportURIStr.length()) {
			uriStringTV.setText(mImportURIStr);
		}

		dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
					int whichButton) {
				if (null != uriStringTV.getText()) {
					setImportURI(uriStringTV.getText().toString());
				}      
			}
		});
		dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		mUriImportDialog = dialogBuilder.create();
		mUriImportDialog.show();
	}

	/**
	 * Rejects a null or empty string with an error popup. Otherwise the URI is stored before the
	 * import starts, so the next popup offers it again even if the import fails.
	 */
	private void setImportURI(String uriString) {
		if (null == uriString || 0 == uriString.length()) {
			Globals.PopupError(this, UITranslator.getString(R.string.profile_uri_import_invalid_profile_uri));
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null or empty URL");
			return;
		}
		mImportURIStr = uriString;
		mPersistMgr.SetStringProperty(CERT_IMPORT_URI_KEY, mImportURIStr);
		importProfileFromUri();
	}


	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onActivityResult");

		// A cancelled picker or any other result code is ignored without feedback.
		if(Activity.RESULT_OK == resultCode)
		{
			switch (requestCode)
			{
			case PROFILE_FILE_IMPORT_REQUEST_ID:
				importProfileFromFile(requestCode,data);
				break;
			default:break;
			}
		}
	}

	/**
	 * Needs mVpnService. A missing service is a terminal error. Non-empty contents enable the
	 * delete tool and are shown, truncated if too long. Null or empty contents disable the tool
	 * and show the no-profile text. A RemoteException is a terminal error, while an
	 * IndexOutOfBoundsException from the truncation is only logged.
	 */
	private void getProfileContents()
	{
		if(null==mVpnService)
		{
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unexpected null VPNservice in getProfileContents" );
			Globals.OnTerminalError(this, UITranslator.getString(R.string.failed_to_connect_to_service));
			return;
		}
		try {
			String profileContents = mVpnService.GetCurrentProfileContents();
			if(null != profileContents && !profileContents.equals(""))
			{
				getAdapter().setToolEnabled(PROFILE_DELETE_REQUEST_ID, true);

				if(profileContents.length() > MAX_DISPLAY_PROFILE_SIZE)
				{
					mProfileView.setText(UITranslator.getString(R.string.truncate_large_profile)+"\n\n"+profileContents.substring(0,MAX_DISPLAY_PROFILE_SIZE));
					AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Profile Too Large, truncated before displaying");
				}
				else
				{
					mProfileView.setText(profileContents);
				}
			}
			else
			{
				getAdapter().setToolEnabled(PROFILE_DELETE_REQUEST_ID, false);

				mProfileView.setText(UITranslator.getString(R.string.no_profiles_on_device));
			}
		} catch (RemoteException e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "remote exception thrown trying to get profile contents" );
			Globals.OnTerminalError(this, UITranslator.getString(R.string.could_not_get_profile_contents));
		}
		catch (IndexOutOfBoundsException ie)
		{
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "large profile truncation error"+ie.toString() );
		}
	}

	private void importProfileFromFile(int request ,Intent data)
	{
		// Reads the path the picker returned under "PICKED_FILE". A null path ends the screen
		// through exitActivity with result false, which reports a terminal error.
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "handleCertFileLocationResult");

		String file = data.getStringExtra("PICKED_FILE");
		if(null == file){
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "null file returned from FilePickerActivity" );
			exitActivity(false,UITranslator.getString(R.string.no_profile_file_selected));
		}
		else
		{
			// Start file import.
			ProfileImporter p = new ProfileImporter(this, getBaseContext(), mVpnService);
			p.processImport(file, FileRetriever.SupportedURISchemes.file);
		}
	}


	// Loads the profile from the given URI
	private void importProfileFromUri() {
		//validate that the uri is supported
		URI uri;
		try {
			uri = new URI(mImportURIStr);
		} catch (URISyntaxException e) {
			Globals.PopupError(this, UITranslator.getString(R.string.profile_uri_import_invalid_profile_uri));
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Invalid URI specified.", e);
			return;
		}

		// The scheme must pass SupportedURISchemes.isValid before valueOf is called. valueOf gets
		// the lowercased scheme, matching lowercase constant names such as file, so "FILE" maps to
		// file.
		String schemeString = uri.getScheme();

		if (!FileRetriever.SupportedURISchemes.isValid(schemeString)) {
			Globals.PopupError(this, UITranslator.getString(R.string.profile_uri_import_invalid_profile_uri));
		} else {
			ProfileImporter p = new ProfileImporter(this, getBaseContext(), mVpnService);
			FileRetriever.SupportedURISchemes scheme = FileRetriever.SupportedURISchemes.valueOf(schemeString.toLowerCase());
			p.processImport(FileRetriever.getFileLocationFromUri(mImportURIStr, scheme), scheme); // file: URI -> path
		}

	}

	//only the first call takes effect
	private void exitActivity(final boolean result, final String msg)
	{
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "exitActivity");

		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() {
				if(!mExitInProgress)
				{
					mExitInProgress = true;
					if(null != msg)
					{
						if(result)
						{
							Toast.makeText(ProfileManagementActivity.this, msg, Toast.LENGTH_SHORT).show();							
							finish();
						}
						else
						{
							Globals.OnTerminalError(ProfileManagementActivity.this,msg); //terminal error paths
						}
					}
					else
					{
						finish();
					}
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onCreate()");
		// The layout resource is set before super.onCreate, and getMainView() is read only after
		// it.
		setLayoutResource(R.layout.profile_management_activity);
		super.onCreate(savedInstanceState);

		mPersistMgr = new LocalPersistenceManager( getSharedPreferences( "UserPreferences", MODE_PRIVATE) );

		mProfileView = (TextView) getMainView().findViewById(R.id.profile_mangement_tv_profile_contents);
		if(null == mProfileView)
		{
			Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
			return;
		}

		// No content view is set here. The view and the list adapter are installed in
		// OnServiceConnected once the service is bound.
		boolean stat = mVPNServiceConnection.Activate();
		if(false == stat)
		{
			Globals.OnTerminalError(this, UITranslator.getString(R.string.failed_to_connect_to_service));
			return;
		}

		View header = getMainView().findViewById(R.id.profile_management_ll_content_header);
		// Clicking the header toggles the content area through the expansion handler. Other
		// methods expand it after a successful import or delete.
		mExpansion = new ExpansionHandler( getMainView(), R.id.profile_management_iv_content_header, R.id.profile_management_sv_main_container);		
		header.setOnClickListener(mExpansion);
	}

	@Override
	public void onDestroy ()
	{
		super.onDestroy();
		// Releases the service binding taken in onCreate and cancels any open dialog or spinner.
		mVPNServiceConnection.Deactivate();
		clearPopups();
	}

	/**
	 * Each reference is checked for null, since none of these dialogs exist until their flow has
	 * run. The fields are not cleared afterwards.
	 */
	private void clearPopups()
	{
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "clearPopups");
		if(mDialog != null) 
		{
			mDialog.cancel();
		}
		if(mUriImportDialog != null)
		{
			mUriImportDialog.cancel();			
		}

		if(mSpinner != null) 
		{
			mSpinner.dismiss();
		}
	}

	@Override
	protected LinkedList<ToolsAdapter.Tool> initializeToolList() {
		LinkedList<ToolsAdapter.Tool> tools = new LinkedList<ToolsAdapter.Tool>();

		Bundle extras = new Bundle();
		extras.putString("INSTRUCTION_TEXT", UITranslator.getString(R.string.profile_picker_instruction_text));

		// Tool ids 5 and 7 tie the entries to their listeners; 7 is also used to enable or disable
		// delete.
		tools.add(new ToolsAdapter.Tool(UITranslator.getString(R.string.tool_profile_import_name),UITranslator.getString(R.string.tool_profile_import_description),PROFILE_URI_IMPORT_REQUEST_ID,mImportButtonListener,null));
		tools.add(new ToolsAdapter.Tool(UITranslator.getString(R.string.tool_delete_profile_name),UITranslator.getString(R.string.tool_delete_profile_description),PROFILE_DELETE_REQUEST_ID,mDeleteButtonListener,null));

		return tools;
	}

	@Override
	public void ImportStartCB(String message) {
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "ImportStartCB");
		// Indeterminate spinner showing the importer's message. It stays up until ImportEndCB runs
		// clearPopups.
		mSpinner = ProgressDialog.show(ProfileManagementActivity.this, null, message, true);
	}

	@Override
	public void ImportEndCB(final boolean success, final String message, Map<String, Object> dataMap) {
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "ImportEndCB");
		runOnUiThread(new Runnable() {
			public void run() {
				clearPopups();
				getProfileContents();
				if (null != message){
					if (success) {
						Toast.makeText(ProfileManagementActivity.this, message, Toast.LENGTH_SHORT).show();
						mExpansion.setExpanded(true);
					} else {
						Globals.PopupError(ProfileManagementActivity.this, message);
					}
				}
			}
		});
	}

	@Override
	public void ImportAlertCB(final String alertText,
			final DialogInterface.OnClickListener positiveResponseHandler,
			final DialogInterface.OnClickListener negativeResponseHandler) {
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "ImportAlertCB");
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(ProfileManagementActivity.this);
				builder.setMessage(alertText)
				.setCancelable(false)
				.setPositiveButton(UITranslator.getString(R.string.yes), positiveResponseHandler)
				.setNegativeButton(UITranslator.getString(R.string.no), negativeResponseHandler);
				AlertDialog alert = builder.create();
				mDialog = alert;
				mDialog.show();
			}
		});
	}

	/**
	 * These remaining callback methods have no role on this screen. They only log an error, and
	 * those that return a value return false.
	 */
	@Override
	public void LaunchActivityOrService(Intent intent, boolean service) {
		AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "LaunchActivityOrService called unexpectedly" );
	}

	@Override
	public boolean RegisterPromptHandler(IPromptHandler handler) {
		AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RegisterPromptHandler called unexpectedly" );
		return false;
	}

	@Override
	public boolean UnregisterPromptHandler() {
		AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "UnregisterPromptHandler called unexpectedly" );
		return false;
	}

	@Override
	public boolean RegisterCertificateListener(ICertificateListener listener) {
		AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RegisterCertificateListener called unexpectedly" );
		return false;
	}

	@Override
	public boolean UnregisterCertificateListener(ICertificateListener listener) {
		AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "UnregisterCertificateListener called unexpectedly" );
		return false;
	}

	/**
	 * Created as a field initializer, so it exists before onCreate calls Activate.
	 * OnServiceWillDisconnect only logs and leaves mVpnService set.
	 */
	private ServiceConnectionManager mVPNServiceConnection = new ServiceConnectionManager(new ServiceConnectionCB(this)
	{
		@Override
		public void OnServiceWillDisconnect(IVpnService vpnService, boolean isForcedShutdown, String shutdownMsg) {
			AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "OnServiceWillDisconnect");
		}

		@Override
		public void OnServiceConnected(IVpnService vpnService) {
			AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "ServiceConnectionManager.OnServiceConnected");
			// The service must be stored before getProfileContents runs, because that method
			// treats a null service as a terminal error.
			mVpnService = vpnService;
					getProfileContents();
		    setContentView(getMainView());
			setListAdapter(getAdapter());
		}
	});

	@Override
	public void onResume() {
		super.onResume();

		// Before the service connects there is nothing to refresh. OnServiceConnected does the
		// first load, and later resumes reload the profile in case it changed.
		if(mVpnService != null )
		{
			getProfileContents();
		}
	}
}
