/*
 * Handles links of the anyconnect scheme that arrive as the launching Intent's data. onCreate
 * first binds the NCHS host service, and only its connection callback starts the work:
 * startParseUri reads the stored remote-control setting, then parses and validates the link's
 * action and query parameters. It then activates the VPN service connection. Once that service
 * connects, the action runs at once or after a yes/no dialog, depending on the remote-control
 * mode. Connection and import helpers call back through IImportOperationCB to show spinners and
 * alerts. Error and completion paths end through exitActivity, which runs on the UI thread and
 * acts once per instance.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.cisco.android.nchs.aidl.INetworkComponentHostService;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.ICertificateListener;
import com.cisco.anyconnect.vpn.android.service.IImportListener;
import com.cisco.anyconnect.vpn.android.service.IPromptHandler;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.service.VpnConnection;
import com.cisco.anyconnect.vpn.android.service.VpnServiceResult;
import com.cisco.anyconnect.vpn.android.service.helpers.uri.ClientCertImporter;
import com.cisco.anyconnect.vpn.android.service.helpers.uri.ConnectionUtils;
import com.cisco.anyconnect.vpn.android.service.helpers.uri.FileRetriever;
import com.cisco.anyconnect.vpn.android.service.helpers.uri.IImportOperationCB;
import com.cisco.anyconnect.vpn.android.service.helpers.uri.ImportTypes;
import com.cisco.anyconnect.vpn.android.service.helpers.uri.ProfileImporter;
import com.cisco.anyconnect.vpn.android.ui.helpers.RemoteControlMode;
import com.cisco.anyconnect.vpn.android.ui.preferences.LocalPersistenceManager;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.NchsUtils;
import com.cisco.anyconnect.vpn.jni.ConnectProtocolType;
import com.cisco.anyconnect.vpn.jni.IPsecAuthMode;
import com.cisco.anyconnect.vpn.jni.JniHashMap;
import com.cisco.anyconnect.vpn.jni.PromptEntry;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * This class handles the anyconnect:// style URIs.
 *
 */
public class URIHandlerActivity extends ACActivity implements IImportOperationCB {
    private static final String ENTITY_NAME = "URIHandlerActivity";

    private enum Actions {
        CONNECT, DISCONNECT, CREATE, IMPORT, CLOSE;

        /**
         * Matches case-insensitively against the constant names, so "Import" or "IMPORT" both give
         * IMPORT. A null or unknown name throws, and parseURI treats that as a parse failure.
         */
        public static Actions stringToEnum(String action) throws IllegalArgumentException
        {
            if (action != null) {
                for (Actions candidate: Actions.values()) {
                    if (action.equalsIgnoreCase(candidate.name())) {
                        return candidate;
                    }
                }
            }
            throw new IllegalArgumentException("No action with name: " + action + " found.");
        }
    }

    /**
     * The constants are lowercase because their toString() is used directly as a lookup key in
     * mParameters. parseURI lowercases every query key, so a query key "Host" is stored as "host"
     * and matches Parameters.host.
     */
    private enum Parameters {
        type, uri, name, host, usecert, lang, certcommonname, onsuccess, onerror, protocol, authentication
    }

    /**
     * Query keys of the form prefill_<entry> carry values for prompt entries. validateParameters
     * tries this prefix with each name in PromptEntry.PROMPT_ENTRY_NAMES.
     */
    private static final String PREFILL_PREFIX = "prefill_";

    /**
     * Null until OnServiceConnected sets it. The action methods call into it, so they only run
     * from that callback or later.
     */
    private IVpnService mVpnService = null;

    /**
     * Holds the decoded query parameters with lowercased keys. A key that repeats keeps its last
     * value, because put overwrites the earlier one.
     */
    private HashMap<String, String> mParameters = new HashMap<String, String>();

    private ClientCertImporter mCertImporter;

    private ProfileImporter mProfileImporter;

    /**
     * Set by parseURI and then read by the switches in validateParameters, getPromptMessage and
     * processAction.
     */
    private Actions mAction;

    /**
     * Held around Activate in startParseUri and Deactivate in onDestroy, so the two calls on the
     * service connection never run at the same time.
     */
    private final Object mVPNServiceLock = new Object();

    /**
     * Set by the first exitActivity run on the UI thread. Every later exitActivity call does
     * nothing, so only the first outcome is shown to the user.
     */
    private boolean mExitInProgress = false;

    /**
     * True only between a successful ImportServerL10nData request and its callback. The callback
     * acts only while this is set, so an unrequested callback is ignored.
     */
    private boolean mIsLocalizationImportRequested;

    /**
     * Shared by the localization request and the importer callbacks. It is dismissed by
     * ImportServerL10nDataCB, ImportEndCB and onDestroy.
     */
    private ProgressDialog mSpinner;

    /**
     * Assigned when the NCHS binding succeeds and cleared when it is lost. onDestroy uses it to
     * switch the display notification off.
     */
    private INetworkComponentHostService mNCHS;
    private static final String ICON_LOCK_KEY = "URIHandlerActivity";

    /**
     * The yes/no alert currently shown, if any. Button handlers clear it, and onDestroy cancels
     * whatever remains.
     */
    private AlertDialog mDialog;

    /**
     * Combined with FLAG_ACTIVITY_NEW_TASK only when Build.VERSION.SDK_INT is 11 or higher. Older
     * platforms get FLAG_ACTIVITY_NEW_TASK alone.
     */
    private static final int FLAG_ACTIVITY_CLEAR_TASK = 0x00008000;

    /**
     * Loaded in startParseUri from the "RemoteControl" preference. OnServiceConnected uses it to
     * choose between running the action directly, prompting first, or refusing.
     */
    private RemoteControlMode mRemoteControlMode;

    /**
     * True while mCurrentPromptHandler is registered with the VPN service. onStop clears it and
     * onResume sets it again, so registration follows the activity's visibility.
     */
    private boolean mIsPromptHandlerRegistered;

    /**
     * Kept after onStop unregisters it, so onResume can register the same handler again. Only
     * UnregisterPromptHandler drops it.
     */
    private IPromptHandler mCurrentPromptHandler;

    private ServiceConnection mNCHSConnection;

    /**
     * Tracks whether an unbind is still owed. Each path clears it before or beside its
     * unbindService call, so onDestroy does not unbind a connection that was already released.
     */
    private boolean mIsNCHSBound;

    /**
     * Built by validateParameters for CONNECT only when at least one non-blank prefill_ value is
     * present. Otherwise it stays null and is passed as null to ConnectionUtils.processConnect.
     */
    private JniHashMap mPrefill;

    /**
     * Listeners that the service accepted through RegisterCertificateListener. They are remembered
     * so OnServiceWillDisconnect can unregister each one before the service goes away.
     */
    private LinkedList<ICertificateListener> mCertificateListeners = new LinkedList<ICertificateListener>();

    /**
     * Registered with the VPN service as soon as it connects, and unregistered in
     * OnServiceWillDisconnect. Of its three callbacks, only the server-localization result is
     * acted on.
     */
    private IImportListener mImportListener = new IImportListener.Stub() {
        @Override
        public void RestoreDefaultL10nDataCB(boolean isSuccessful) throws RemoteException {
            // unexpected case
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "ignoring unexpected ImportDefaultL10nDataCB");
        }

        @Override
        public void ImportServerL10nDataCB(final boolean isSuccessful) throws RemoteException {
            // The result is applied on the UI thread because it dismisses the spinner and ends the
            // activity through dialogs and intents.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mIsLocalizationImportRequested) {
                        mIsLocalizationImportRequested = false;
                        mSpinner.dismiss();
                        // On success, exitActivity(true, ...) shows the success text in a popup
                        // activity. On failure, the failure text goes to the terminal-error path.
                        exitActivity(isSuccessful, (isSuccessful) ?
                                UITranslator.getString(R.string.tool_localization_server_import_success_msg) :
                                UITranslator.getString(R.string.tool_localization_server_import_failure_msg));
                    }
                }
            });
        }

        public void DeleteL10nDataCB(boolean isSuccessful) throws RemoteException {
            // unexpected case
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "ignoring unexpected DeleteL10nDataCB");
        }
    };

    /**
     * Wraps the binding to the VPN service. startParseUri activates it, onDestroy deactivates it,
     * and onStop/onResume report visibility to it. IsVisible() gates RegisterPromptHandler.
     */
    private ServiceConnectionManager mVPNServiceConnection = new ServiceConnectionManager(
            new ServiceConnectionCB(this) {
            @Override
            public void OnServiceConnected(IVpnService vpnService) {
                mVpnService = vpnService;
                try {
                    // If the import listener cannot be registered, the activity exits before any
                    // action runs. The same happens if registration throws a RemoteException.
                    boolean stat = vpnService.RegisterImportListener(mImportListener);
                    if (!stat) {
                        exitActivity(false, UITranslator.getString(R.string.failed_to_connect_to_service));
                        return;
                    }
                } catch (RemoteException e) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                                       ENTITY_NAME,
                                       "Unexpected RemoteException", e);
                        exitActivity(false, UITranslator.getString(R.string.failed_to_connect_to_service));
                        return;
                }
                // Enabled runs the action straight away. Prompt shows a yes/no dialog first, and
                // the action then runs from its Yes button.
                switch (mRemoteControlMode) {
                    case Enabled:
                        processAction();
                        break;
                    case Prompt:
                        // CLOSE skips the prompt because validateParameters has already called
                        // finish() for it. promptForAction returns false only when
                        // getPromptMessage produced no message.
                        if (Actions.CLOSE != mAction && !promptForAction()) {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                "Failed to perform the requested action: " + mAction.toString().toLowerCase());
                            exitActivity(false, "Failed to perform the requested action: " + mAction.toString().toLowerCase());
                            return;
                        }
                        break;
                    // Any other mode, including Disabled, refuses the action. It shows the
                    // remote-control-disabled error with a second button that launches the
                    // settings-show intent.
                    default:
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                "RemoteControlMode: " + mRemoteControlMode.name() + " was not explictly handled. will not continue");
                        Intent i = new Intent("com.cisco.anyconnect.vpn.android.SETTINGS_SHOW_INTENT");
                        if (Build.VERSION.SDK_INT >= 11 /*Build.VERSION_CODES.HONEYCOMB*/) {
                            i.setFlags(FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        } else {
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        exitActivity(false,
                                UITranslator.getString(R.string.remote_control_is_disabled),
                                UITranslator.getString(R.string.keep_me_safe_button_label),
                                UITranslator.getString(R.string.change_settings_button_label),
                                i);
                        return;
                }
            }

            // Unregisters every tracked certificate listener, then the import listener. A false
            // result for one listener is logged and the loop continues, but a RemoteException
            // skips the remaining unregistrations.
            @Override
            public void OnServiceWillDisconnect(IVpnService vpnService, boolean isForcedShutdown, String shutdownMsg)
            {
                AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "OnServiceWillDisconnect");
                try {
                    for (ICertificateListener listener : mCertificateListeners) {
                        if (!vpnService.UnregisterCertificateListener(listener)) {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                    "UnregisterCertificateListener failed");
                        }
                    }

                    vpnService.UnregisterImportListener(mImportListener);
                }
                catch (RemoteException e) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                           "RemoteException occurred while unregistering callbacks");
                }
            }
        });

    /**
     * Binds to the NCHS service with BIND_AUTO_CREATE. All link handling waits for
     * onServiceConnected, which calls startParseUri. If bindService returns false, the activity
     * exits with the failed-to-connect message.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onCreate");
        super.onCreate(savedInstanceState);

        mNCHSConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                mNCHS = INetworkComponentHostService.Stub.asInterface(service);
                // A null interface leads to unbinding and clearing the bound flag, and the link is
                // never parsed.
                if (mNCHS == null) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "failed to get NCHS interface.");
                    unbindService(this);
                    mIsNCHSBound = false;
                    return;
                }
                startParseUri();

            }
            public void onServiceDisconnected(ComponentName className) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "lost NCHS service");
                // Unbinds and clears both the flag and the interface, so onDestroy neither unbinds
                // again nor calls NchsUtils with a dead interface.
                unbindService(this);
                mIsNCHSBound = false;
                mNCHS = null;
            }
        };
        boolean status = bindService(new Intent(INetworkComponentHostService.class.getName()), mNCHSConnection, Context.BIND_AUTO_CREATE);
        mIsNCHSBound = status;
        if (!status) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "failed to bind to NCHS service");
            exitActivity(false, UITranslator.getString(R.string.failed_to_connect_to_service));
        }
    }

    /**
     * Reads the remote-control preference, which defaults to Disabled. A stored value that is not
     * a RemoteControlMode name is reset to Disabled and written back. When disabled, the activity
     * exits with a settings button and the link is not parsed. Otherwise the link is parsed, and
     * on success the VPN service connection is activated; the action then continues in
     * OnServiceConnected.
     */
    private void startParseUri() {
        SharedPreferences sharedPrefs = getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
        LocalPersistenceManager local = new LocalPersistenceManager(sharedPrefs);
        String remotePref = local.GetStringProperty("RemoteControl", RemoteControlMode.Disabled.name());
        try {
            mRemoteControlMode = RemoteControlMode.valueOf(remotePref);
        }
        catch (IllegalArgumentException e){
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "IllegalArgumentException", e);
            mRemoteControlMode = RemoteControlMode.Disabled;
            local.SetStringProperty("RemoteControl", RemoteControlMode.Disabled.name());
        }
        if (RemoteControlMode.Disabled == mRemoteControlMode) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteControl not enabled, telling user");
            Intent i = new Intent("com.cisco.anyconnect.vpn.android.SETTINGS_SHOW_INTENT");
            if (Build.VERSION.SDK_INT >= 11 /*Build.VERSION_CODES.HONEYCOMB*/) {
                i.setFlags(FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            exitActivity(false,
                    UITranslator.getString(R.string.remote_control_is_disabled),
                    UITranslator.getString(R.string.keep_me_safe_button_label),
                    UITranslator.getString(R.string.change_settings_button_label),
                    i);
            return;
        }

        // Get anyconnect:// link URI from the Intent and parse it.
        String anyConnectURI = getIntent().getDataString();

        // Cleared before parsing so that only the current link's prefill values can be used.
        mPrefill = null;

        if (!parseURI(anyConnectURI)) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, getString(R.string.anyconnect_uri_parse_failed));
            exitActivity(false, UITranslator.getString(R.string.anyconnect_uri_parse_failed));
        } else {
            synchronized(mVPNServiceLock) {
                // If Activate fails, the activity exits. If it succeeds, nothing more happens here
                // until OnServiceConnected fires.
                if (!mVPNServiceConnection.Activate()) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, getString(R.string.failed_to_connect_to_service));
                    exitActivity(false, UITranslator.getString(R.string.failed_to_connect_to_service));
                }
            }
        }
    }

    private boolean parseURI(String link) {
        // assume it is valid until it proves otherwise
        boolean valid = true;
        if (link == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Invalid null AnyConnect URI.");
            valid = false;
        } else {
            // prepend "//" if it's missing so that it can be parsed normally
            String normalized = (link.matches("anyconnect:[^/]+")) ? link.replaceFirst(":", "://") : link;

            // parse the URI string
            URI uri;
            try {
                uri = new URI(normalized);

            } catch (URISyntaxException e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Invalid URI syntax.", e);
                return false;
            }

            // validate the scheme
            String scheme = uri.getScheme();
            // Only the exact lowercase scheme "anyconnect" is accepted.
            if (!scheme.equals("anyconnect")) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                "Invalid scheme: " + scheme + ". Must be \"anyconnect\".");
                valid = false;
            } else {
                // get the correct action
                String action = uri.getHost();
                // A URI with no authority part has a null host, and stringToEnum turns that into a
                // parse failure.
                try {
                    mAction = Actions.stringToEnum(action);
                } catch (IllegalArgumentException e) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Invalid action: " + action);
                    return false;
                }

                // get the parameters
                String query = uri.getRawQuery();
                // getRawQuery keeps the percent-encoding, so an encoded '&' or '=' inside a value
                // does not split the pair. Each part is decoded only after splitting.
                if (query != null) {
                    String[] parameters = query.split("&");
                    for (String param : parameters) {
                        // split drops trailing empty strings. "a=" gives one part and "a=b=c"
                        // gives three, and both are rejected. Values containing '=' must therefore
                        // be percent-encoded.
                        String[] attrib = param.split("=");
                        if (attrib.length != 2) {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                        "Invalid parameter format. Must be in the form 'name=value'");
                            return false;
                        } else {
                            String key, value;
                            try {
                                // The key is lowercased before decoding, so encoded letters keep
                                // their case. URLDecoder also turns '+' into a space in both key
                                // and value.
                                key = URLDecoder.decode(attrib[0].toLowerCase(), "UTF-8");
                                value = URLDecoder.decode(attrib[1], "UTF-8");
                                AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "key="+key);
                            } catch (UnsupportedEncodingException e) {
                                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                        "Failed to decode parameter: " + param);
                                return false;
                            }
                            mParameters.put(key, value);
                        }
                    }
                }

                // validate the parameters
                if (!validateParameters()) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Invalid URI parameters.");
                    valid = false;
                }
            }
        }
        return valid;
    }

    /**
     * Checks the parameters each action needs, and a false result makes parseURI fail. For CLOSE
     * it finishes the activity right here and still reports success.
     */
    private boolean validateParameters() {
        switch (mAction) {
            case CONNECT:
                HashMap<String, String> creds = new HashMap<String, String>();
                // For each prompt entry name, looks up prefill_<name>. A value that is only
                // whitespace fails the whole link. Any other value is copied under the bare entry
                // name.
                for (String entry : PromptEntry.PROMPT_ENTRY_NAMES) {
                    String key = PREFILL_PREFIX + entry;
                    String value = mParameters.get(key);
                    if (null != value) {
                        if (value.trim().equals("")) {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                                                                        "Prefill passed with empty contents: " + key);
                            return false;
                        }

                        creds.put(entry, value);
                    }
                }
                if (creds.size() > 0) {
                    try {
                        // If building the map fails, the error is logged and prefill is dropped,
                        // but validation still succeeds.
                        mPrefill = new JniHashMap(creds);
                    }
                    catch (JniHashMap.JniHashMapCreateException e) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                "Failed to create prefill map", e);
                        mPrefill = null;
                    }
                }

                String onSuccess = mParameters.get(Parameters.onsuccess.toString());
                String onError = mParameters.get(Parameters.onerror.toString());
                // Each of onsuccess and onerror, when present, must pass parseURIpara after
                // trimming. Otherwise an error popup is shown and validation fails.
                if (((null == onSuccess) || (parseURIpara(onSuccess.trim()))) &&
                       ((null == onError) || (parseURIpara(onError.trim())))) {
                     // do nothing
                } else {
                     Globals.PopupError(URIHandlerActivity.this, // this is the activity
                                UITranslator.getString(R.string.anyconnect_uri_parse_failed));
                     return false;
                } 
                break;
            case DISCONNECT:
                // do nothing
                break;
            case CREATE:
                // Both name and host must be present for CREATE. usecert, certcommonname, protocol
                // and authentication are optional.
                if (mParameters.get(Parameters.name.toString()) == null || mParameters.get(Parameters.host.toString()) == null) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                "Missing parameters, must specify both name and host. Cannot process the 'create' action.");
                    return false;
                }
                break;
            // The type must be present and accepted by ImportTypes.isValid. A localization import
            // also needs host; lang is checked later by requestImportLocalization. Other types
            // need a uri whose scheme FileRetriever supports.
            case IMPORT:
                String type = mParameters.get(Parameters.type.toString());

                if (type == null) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "null type passed");
                    return false;
                }
                if (!ImportTypes.isValid(type)) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                            "Invalid 'type' parameter: " + type);
                    return false;
                }
                if (type.equalsIgnoreCase(ImportTypes.localization.toString())) {
                    String host = mParameters.get(Parameters.host.toString());
                    if (host == null) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "null host passed");
                        return false;
                    }
                } else {
                    String uri = mParameters.get(Parameters.uri.toString());
                    if (uri == null) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "null uri passed");
                        return false;
                    }
                    String schemeName;
                    try {
                        // Without "://", indexOf returns -1 and substring throws
                        // StringIndexOutOfBoundsException, which this catch handles. So
                        // "uri=file.pcf" is rejected here.
                        schemeName = uri.substring(0, uri.indexOf("://"));
                    } catch (IndexOutOfBoundsException e) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                    "Invalid uri parameter: " + uri, e);
                        return false;
                    }
                    if (!FileRetriever.SupportedURISchemes.isValid(schemeName)) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unsupported scheme in uri parameter: ."
                                    + uri);
                        return false;
                    }
                }
                break;
            // The activity is finished at once. Returning true lets startParseUri still activate
            // the service, and OnServiceConnected then skips the prompt for CLOSE.
            case CLOSE:
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "anyconnect://close url received");
                finish();
                return true;
            default:
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Invalid 'action' type.");
                return false;
        }

        return true;
    }

    /**
     * Returns true once the dialog is shown. The dialog is not cancelable, so the user must
     * choose. Yes runs processAction; No exits with a null message, which sets RESULT_CANCELED and
     * finishes without a popup.
     */
    private boolean promptForAction() {
        boolean shown = false;
        String promptMsg = getPromptMessage();
        if (null == promptMsg) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to get a prompt message to display.");
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(URIHandlerActivity.this);
            builder.setMessage(promptMsg)
                   .setCancelable(false)
                   .setPositiveButton(UITranslator.getString(R.string.yes), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           dialog.cancel();
                           mDialog = null;
                           processAction();
                       }
                   })
                   .setNegativeButton(UITranslator.getString(R.string.no), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           dialog.cancel();
                           mDialog = null;
                           AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "User declined to continue with the import.");
                           exitActivity(false, null);
                       }
                   });
            AlertDialog alert = builder.create();
            mDialog = alert;
            mDialog.show();
            shown = true;
        }
        return shown;
    }

    /**
     * Builds the action-specific question followed by the want_to_allow text, or returns null. For
     * CONNECT with a name, no host and no matching connection, it calls exitActivity itself.
     * OnServiceConnected's second exitActivity call is then ignored because an exit is already in
     * progress.
     */
    private String getPromptMessage() {
        String prompt = null;
        String msg;
        switch (mAction) {
            case CONNECT:
                String name = mParameters.get(Parameters.name.toString());
                String host = mParameters.get(Parameters.host.toString());
                VpnConnection matchingConnection = ConnectionUtils.getConnection(name, host, mVpnService);
                // With neither name nor host, the prompt offers the active connection. A matching
                // connection is named by its own host. A host alone offers to create and connect.
                if (name == null && host == null) {
                    msg = UITranslator.getString(R.string.connect_to_active_conn);
                } else if (matchingConnection != null) {
                    msg = String.format(UITranslator.getString(R.string.connect_to), matchingConnection.GetHost());
                } else if (host != null) {
                    msg = String.format(UITranslator.getString(R.string.create_and_connect), host);
                } else {
                    exitActivity(false, UITranslator.getString(R.string.create_conn_missing_host));
                    return prompt;
                }
                break;
            case DISCONNECT:
                msg = UITranslator.getString(R.string.disconnect_prompt);
                break;
            case CREATE:
                msg = String.format(UITranslator.getString(R.string.create_conn_prompt), mParameters.get(Parameters.host.toString()));
                break;
            case IMPORT:
                String typeStr = mParameters.get(Parameters.type.toString());
                // Lowercased because the ImportTypes constants used below (pkcs12, profile,
                // localization) are lowercase.
                ImportTypes type = ImportTypes.valueOf(typeStr.toLowerCase());
                switch (type) {
                    case pkcs12:
                        msg = UITranslator.getString(R.string.import_certificate_prompt);
                        break;
                    case profile:
                        msg = UITranslator.getString(R.string.import_profile_prompt);
                        break;
                    case localization:
                        msg = UITranslator.getString(R.string.import_localization_prompt);
                        break;
                    default:
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Invalid import type:" + type.name());
                        return prompt;
                }
                break;
            default:
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Invalid 'action' type.");
                return prompt;
        }
        // The message and the question are joined with a single space.
        prompt = msg + " " + UITranslator.getString(R.string.want_to_allow);
        return prompt;
    }

    /**
     * Dispatches on mAction. DISCONNECT and CLOSE always count as success. On failure, the message
     * names the action in lowercase, for example "Failed to perform the requested action: import".
     */
    private boolean processAction() {
        boolean status;
        switch (mAction) {
            case CONNECT:
                status = processConnect();
                break;
            case DISCONNECT:
                processDisconnect();
                status = true;
                break;
            case CREATE:
                status = processCreate();
                break;
            case IMPORT:
                status = processImport();
                break;
            case CLOSE:
                finish();
                status = true;
                break;
            default:
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Invalid 'action' type.");
                status = false;
                break;
        }
        // popup error message if failed to perform the requested action.
        if (!status) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to perform the requested action: " + mAction.toString().toLowerCase());
            exitActivity(false, "Failed to perform the requested action: " + mAction.toString().toLowerCase());
        }
        return status;
    }


    /**
     * Passes name, host, prefill and the onsuccess/onerror links to ConnectionUtils. Absent
     * parameters are passed as null.
     */
    private boolean processConnect() {
        String name = mParameters.get(Parameters.name.toString());
        String host = mParameters.get(Parameters.host.toString());
        String onSuccess = mParameters.get(Parameters.onsuccess.toString());
        String onError = mParameters.get(Parameters.onerror.toString());

        ConnectionUtils cutils = new ConnectionUtils(this, getBaseContext(), mVpnService);
        return cutils.processConnect(name, host, mPrefill, onSuccess, onError);
    }

    private boolean parseURIpara(String uriPara)
    {
        boolean valid = false;
        if (uriPara != null) {
            if ((uriPara.equalsIgnoreCase("anyconnect://close"))
                    || (uriPara.equalsIgnoreCase("anyconnect:close"))) {
                valid = true;
            } else if ((uriPara.contains("://") || uriPara.contains(":"))
                    && (1 <= uriPara.substring(0, uriPara.indexOf(":")).length())) {
                valid = true;
            } else {
                valid = false;
            }
        }
        return valid;
    }

    /**
     * The helper's outcome is not read, so processAction always treats a disconnect as performed.
     */
    private void processDisconnect() {
        ConnectionUtils cutils = new ConnectionUtils(this, getBaseContext(), mVpnService);
        cutils.processDisconnect();
    }

    /**
     * Protocol defaults to Ssl and authentication to USER_AUTH_IKE_EAP_ANYCONNECT. The
     * ike-identity key is read by its literal name because Parameters has no constant for it.
     */
    private boolean processCreate() {
            String name = mParameters.get(Parameters.name.toString());
        String host = mParameters.get(Parameters.host.toString());
        String usecert = mParameters.get(Parameters.usecert.toString());
        String certCommonName = mParameters.get(Parameters.certcommonname.toString());
        String protocol = mParameters.get(Parameters.protocol.toString());
        if (null == protocol) {
            protocol = ConnectProtocolType.Ssl.toString();
        }
        String authentication = mParameters.get(Parameters.authentication.toString());
        String ike_identity = mParameters.get("ike-identity");
        if (null == authentication) {
            authentication = IPsecAuthMode.USER_AUTH_IKE_EAP_ANYCONNECT.toString();
        }
        boolean created = false;
        // For IPsec with the GTC, MD5 or MSCHAPv2 authentication mode, a non-empty ike-identity is
        // required. These comparisons ignore case.
        if (protocol.equalsIgnoreCase(ConnectProtocolType.Ipsec.toString())) {
            // Verify IKE identity exist
            if ((authentication.equalsIgnoreCase(IPsecAuthMode.USER_AUTH_IKE_EAP_GTC.toString()) ||
                    (authentication.equalsIgnoreCase(IPsecAuthMode.USER_AUTH_IKE_EAP_MD5.toString())) ||
                    (authentication.equalsIgnoreCase(IPsecAuthMode.USER_AUTH_IKE_EAP_MSCHAPv2.toString())))) {
                if ((ike_identity == null) || ike_identity.isEmpty()) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "IPsec Authentication mode "+
                            authentication +" is missing IKE identity");
                    return false;
                }
            }
        }
        ConnectionUtils cutils = new ConnectionUtils(this, getBaseContext(), mVpnService);
        created = cutils.processCreate(name, host, usecert, certCommonName, protocol, authentication, ike_identity);
        return created;
    }

    /**
     * Needs both host and lang. Only when the service returns SUCCESS does it set the request
     * flag, show the spinner and return true. The final result arrives in ImportServerL10nDataCB,
     * which dismisses the spinner and exits.
     */
    private boolean requestImportLocalization() {
        boolean requested = false;
        String host = mParameters.get(Parameters.host.toString());
        String lang = mParameters.get(Parameters.lang.toString());
        if (host != null && lang != null) {
            try {
                VpnServiceResult result = mVpnService.ImportServerL10nData(host, lang);
                if (VpnServiceResult.SUCCESS != result) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                            "Server localization failed due to error: " + result);
                    return requested;
                }
            } catch (RemoteException e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                               "Unexpected RemoteException", e);
                return requested;
            }
            mIsLocalizationImportRequested = true;
            mSpinner = ProgressDialog.show(URIHandlerActivity.this, null,
                    UITranslator.getString(R.string.tool_localization_server_import_request_msg), true);
            requested = true;
        } else {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "null host or lang");
        }
        return requested;
    }

    /**
     * Localization is delegated to requestImportLocalization. For the other types, the scheme is
     * cut from the uri prefix, mapped to a SupportedURISchemes constant and turned into a file
     * location, then passed to the certificate or profile importer. The importers are kept in
     * fields so onDestroy can cancel them.
     */
    private boolean processImport() {
        boolean processed = false;
        String typeString = mParameters.get(Parameters.type.toString());
        if (typeString == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "null type parameter.");
        } else {
            ImportTypes type;
            try {
                type = ImportTypes.valueOf(typeString.toLowerCase());
            } catch (IllegalArgumentException e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Invalid import type: " + typeString);
                return processed;
            }

            if (ImportTypes.localization == type) {
                processed = requestImportLocalization();
            } else {
                String uri = mParameters.get(Parameters.uri.toString());
                // validateParameters has already required "://" in this uri for non-localization
                // types, so the index here is not -1.
                String schemeStr = uri.substring(0, uri.indexOf("://"));
                if (schemeStr == null) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "null URI scheme.");
                } else {
                    FileRetriever.SupportedURISchemes scheme;
                    try {
                        scheme = FileRetriever.SupportedURISchemes.valueOf(schemeStr.toLowerCase());
                    } catch (IllegalArgumentException e) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unsupported scheme: " + schemeStr);
                        return processed;
                    }

                    String location = FileRetriever.getFileLocationFromUri(uri, scheme);

                    if (ImportTypes.pkcs12 == type) {
                        mCertImporter = new ClientCertImporter(this, getBaseContext(), mVpnService);
                        processed = mCertImporter.processImport(type, scheme, location);
                    } else if (ImportTypes.profile == type) {
                        mProfileImporter = new ProfileImporter(this, getBaseContext(), mVpnService);
                        processed = mProfileImporter.processImport(location, scheme);
                    } else {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unknown ImportType encountered: " + type.toString());
                    }
                }
            }
        }
        return processed;
    }

    /**
     * Reports invisibility, then unregisters the prompt handler but keeps mCurrentPromptHandler so
     * onResume can register it again. If unregistering fails, the registered flag stays true.
     */
    @Override
    public void onStop() {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onStop");
        super.onStop();
        mVPNServiceConnection.OnVisibilityChange(false);

        if (mVpnService != null && mCurrentPromptHandler != null && mIsPromptHandlerRegistered) {
            try {
                boolean stat = mVpnService.UnregisterPromptHandler(mCurrentPromptHandler);
                if (!stat) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "UnregisterPromptHandler failed");
                    return;
                }
            } catch (RemoteException e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException on UnregisterPromptHandler");
                return;
            }
            mIsPromptHandlerRegistered = false;
        }
    }

    /**
     * Re-registers the prompt handler kept from before onStop. If that fails, the activity exits
     * with the failed-to-register message.
     */
    @Override
    public void onResume() {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onResume");
        super.onResume();
        mVPNServiceConnection.OnVisibilityChange(true);

        if (mCurrentPromptHandler != null && mVpnService != null && !mIsPromptHandlerRegistered) {
            try {
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "registering prompt handler");
                boolean stat = mVpnService.RegisterPromptHandler(mCurrentPromptHandler);
                if (!stat) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RegisterPromptHandler failed");
                    exitActivity(false, UITranslator.getString(R.string.failed_to_register));
                    return;
                }
            } catch (RemoteException e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException on RegisterPromptHandler");
                exitActivity(false, UITranslator.getString(R.string.failed_to_register));
                return;
            }
            mIsPromptHandlerRegistered = true;
        }
    }

    /**
     * Cancels any running importer and turns off the NCHS display notification. It then unbinds
     * NCHS, deactivates the VPN service connection under its lock, and removes any dialog or
     * spinner still showing.
     */
    @Override
    public void onDestroy() {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onDestroy");
        super.onDestroy();
        if (mProfileImporter != null) {
            mProfileImporter.Cancel();
        }
        if (mCertImporter != null) {
            mCertImporter.Cancel();
        }
        if (mNCHS != null) {
            NchsUtils.SetDisplayNotification(mNCHS, this, ENTITY_NAME, false);
        }
        if (mIsNCHSBound) {
            mIsNCHSBound = false;
            unbindService(mNCHSConnection);
        }

        synchronized(mVPNServiceLock) {
             mVPNServiceConnection.Deactivate();
        }

        if (mDialog != null) {
            mDialog.cancel();
            mDialog = null;
        }
        if (mSpinner != null) {
            mSpinner.dismiss();
        }
    }

    /**
     * A null msg makes exitActivity cancel quietly, with no popup or error dialog.
     */
    private void exitActivity(boolean result, final String msg) {
        exitActivity(result, msg, null, null, null);
    }

    /**
     * Posted to the UI thread and run at most once per instance. A null msg sets RESULT_CANCELED
     * and finishes. A true result opens the popup activity with msg as non-error text and
     * finishes. A false result hands msg, the optional button labels and the launch intent to
     * Globals.OnTerminalError.
     */
    private void exitActivity(boolean result,
            final String msg,
            final String positiveButtonText,
            final String neutralButtonText,
            final Intent launchIntent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!mExitInProgress) {
                    mExitInProgress = true;
                    if (msg != null) {
                        if (result) {
                            Intent i = new Intent("com.cisco.anyconnect.vpn.android.ACTION_SHOW_POPUP");
                            if (Build.VERSION.SDK_INT >= 11 /*Build.VERSION_CODES.HONEYCOMB*/) {
                                i.setFlags(FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            } else {
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            i.putExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_KEY", msg);
                            i.putExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_IS_ERROR_KEY", false);
                            // The popup is started from the base context, which is not an
                            // Activity, so the intent carries FLAG_ACTIVITY_NEW_TASK as Android
                            // requires.
                            getBaseContext().startActivity(i);
                            finish();
                        } else {
                            Globals.OnTerminalError(URIHandlerActivity.this,
                                    msg,
                                    positiveButtonText,
                                    neutralButtonText,
                                    launchIntent);
                        }
                    } else {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }
            }
        });
    }

    // IImportOperationCB
    @Override
    public void ImportStartCB(String message) {
        // Calls ProgressDialog.show directly, without posting to the UI thread as ImportAlertCB
        // does, and replaces the mSpinner reference.
        mSpinner = ProgressDialog.show(URIHandlerActivity.this, null, message, true);
    }

    //IImportOperationCB
    @Override
    public void ImportEndCB(boolean success, String message, Map<String, Object> payload) {
        // The payload is not used. The importer's success flag and message decide how exitActivity
        // ends.
        if (mSpinner != null) mSpinner.dismiss();
        exitActivity(success, message);
    }

    /**
     * Registers only while the activity is visible and no handler is registered yet. Otherwise it
     * returns false without contacting the service. A false reply from the service ends the
     * activity. On success the handler is kept so onStop and onResume can cycle its registration.
     */
    @Override
    public boolean RegisterPromptHandler(IPromptHandler handler) {
        boolean result = false;
        boolean stat = false;

        if (mVPNServiceConnection.IsVisible() && !mIsPromptHandlerRegistered) {
            try {
                stat = mVpnService.RegisterPromptHandler(handler);
                if (!stat) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RegisterPromptHandler failed");
                    exitActivity(false, UITranslator.getString(R.string.failed_to_register));
                    return stat;
                }
                mIsPromptHandlerRegistered = true;
                mCurrentPromptHandler = handler;
            }
            catch (RemoteException e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException occurred while registering promptHandler");
                return result;
            }
        }
        result = stat;
        return result;
    }

    @Override
    public boolean UnregisterPromptHandler() {
        boolean result = false;
        boolean stat = false;

        // Returns true only when a registered handler was actually unregistered. Clearing
        // mCurrentPromptHandler then stops onResume from registering it again.
        if (mIsPromptHandlerRegistered && mCurrentPromptHandler != null && mVpnService != null) {
            try {
                stat = mVpnService.UnregisterPromptHandler(mCurrentPromptHandler);
                if (!stat) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "UnregisterPromptHandler failed");
                    return result;
                }
            } catch (RemoteException e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException on UnregisterPromptHandler");
                return result;
            }
            mIsPromptHandlerRegistered = false;
            mCurrentPromptHandler = null;
        }
        result = stat;
        return result;
    }

    /**
     * Adds the listener to mCertificateListeners only when the service accepts it, so
     * OnServiceWillDisconnect unregisters exactly the accepted ones.
     */
    @Override
    public boolean RegisterCertificateListener(ICertificateListener listener) {
        boolean result = false;
        try {
            if (!mVpnService.RegisterCertificateListener(listener)) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                       "RegisterCertificateListener failed");
            }
            else {
                mCertificateListeners.add(listener);
                result = true;
            }
        }
        catch (RemoteException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                   "RemoteException occurred while registering callbacks");
        }
        return result;
    }

    /**
     * Removes the listener from the tracked list only when the service confirms the
     * unregistration.
     */
    @Override
    public boolean UnregisterCertificateListener(ICertificateListener listener) {
        boolean result = false;
        try {
            if (!mVpnService.UnregisterCertificateListener(listener)) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                       "UnregisterCertificateListener failed");
            }
            else {
                mCertificateListeners.remove(listener);
                result = true;
            }
        }
        catch (RemoteException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                   "RemoteException occurred while unregistering callbacks");
        }
        return result;
    }

    //IImportOperationCB
    @Override
    public void LaunchActivityOrService(Intent intent, boolean service) {
       // Starts the intent from this activity, as a service when the flag is set and as an
       // activity otherwise.
       if (service) {
           startService(intent);
       } else {
           startActivity(intent);
       }
    }

    //IImportOperationCB
    @Override
    public void ImportAlertCB(final String alertText,
                              final DialogInterface.OnClickListener positiveResponseHandler,
                              final DialogInterface.OnClickListener negativeResponseHandler) {
        // Posts the alert to the UI thread. The button handlers come from the importer, and the
        // alert cannot be dismissed without a choice. It is stored in mDialog so onDestroy can
        // cancel it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(URIHandlerActivity.this);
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
}
