package com.cisco.anyconnect.vpn.android.service.helpers.uri;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.service.ICertificateListener;
import com.cisco.anyconnect.vpn.android.service.IVpnCertificateList;
import com.cisco.anyconnect.vpn.android.service.IVpnConnectionList;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.JniHashMapParcel;
import com.cisco.anyconnect.vpn.android.service.VpnCertificate;
import com.cisco.anyconnect.vpn.android.service.VpnConnection;
import com.cisco.anyconnect.vpn.android.service.VpnConnectionListImpl;
import com.cisco.anyconnect.vpn.android.service.VpnConnectionValidationError;
import com.cisco.anyconnect.vpn.android.service.VpnService;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.CertAuthMode;
import com.cisco.anyconnect.vpn.jni.ConnectProtocolType;
import com.cisco.anyconnect.vpn.jni.IPsecAuthMode;
import com.cisco.anyconnect.vpn.jni.JniHashMap;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Utility class responsible for the vpn connection part of an import and for
 * launching a connection.
 */
public class ConnectionUtils
{
    /** Entity name for AppLog calls */
    private static final String ENTITY_NAME = "ConnectionUtils";

    /** Handler message value for when the client certs are obtained */
    private static final int CREATE_VPN_CONN = 55;

    /** Context for this instance */
    private Context mContext;

    /**
     * Local copy of the client certificate list. Stored after obtained from the
     * vpnservice.
     */
    private IVpnCertificateList mCertList;

    /**
     * Local copy of the connection list. Obtained from the vpnservice and used
     * to save the new connection.
     */
    private IVpnConnectionList mConnectionList;

    /** Local copy of the callback to the import dialog. */
    private IImportOperationCB mCallback;

    /** New connection created with the data from the pcl. */
    private VpnConnection mNewConnection;

    /** VpnService instance */
    private IVpnService mVpnService;

    /** Common name of the client cert to be associated with the connection. */
    private String mCertCommonName;

    /**
     * Flag used to indicate where the connection creation process was stopped.
     * It is set when GetClientCertificates is called on a request by the
     * process. If that is the case then after getting the client certificates
     * the connection entry creation should be finished up.
     */
    private boolean mRequestedCerts;

    /**
     * Set when the last saveNewConnection call has already ended the import
     * through ImportEndCB.
     */
    private boolean mSaveEndedImport;

    /**
     * Handler to use to perform work that cannot be done on a binder thread.
     */
    private final Handler mHandler = new Handler() {
        // Runs on the looper of the thread that created this instance, because the Handler is
        // built without an explicit Looper. Any message other than CREATE_VPN_CONN, or one that
        // arrives when processCreate has not requested certificates, is ignored.
        public void handleMessage(Message msg) {
            // If the caller of processCreate() requested client certificates
            // and they are now received then complete creating the new
            // connection.
            if (ConnectionUtils.CREATE_VPN_CONN == msg.what && mRequestedCerts) {
                // Cleared before any other work so that a later certificate list, not preceded by
                // a new request, does not finish or save this entry a second time.
                mRequestedCerts = false;

                boolean certExists = false;
                List<VpnCertificate> certs;
                try {
                    // mCertList was stored by ClientCertificateCB just before it posted this
                    // message.
                    certs = mCertList.GetClientCerts();
                }
                catch (RemoteException e) {
                    // VpnService failure. Cannot proceed.
                    String errorMessage = mContext
                            .getString(R.string.create_conn_failed);
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                            ENTITY_NAME, errorMessage);
                    // The new entry is not saved on this path; the import ends with an empty
                    // result map.
                    mCallback.ImportEndCB(false, // failed
                            errorMessage,
                            new HashMap<>());
                    return;
                }

                // Check if the cert with the given common name exists.
                for (VpnCertificate aCert : certs) {
                    // Matching is exact and case-sensitive. mCertCommonName is non-null here
                    // because processCreate only requests certificates when a common name was
                    // given.
                    if (mCertCommonName.equals(aCert.getCommonName())) {
                        // A cert with the right name that is not currently valid is skipped, so a
                        // later valid cert with the same name can still be chosen; the first valid
                        // match wins.
                        if (aCert.isValid()) {
                            certExists = true;
                            // Associate the new connection to this cert.
                            mNewConnection
                                    .SetCertCommonName(mCertCommonName);
                            mNewConnection.SetCertHash(aCert.GetHash());
                            break;
                        }
                        else {
                            AppLog.logDebugMessage(
                                    AppLog.Severity.DBG_WARN, ENTITY_NAME,
                                    "Certificate found with matching"
                                            + " common name, "
                                            + mCertCommonName
                                            + ", but it is not"
                                            + " currently valid. Skipping"
                                            + " this certificate.");
                        }
                    }
                }
                if (!certExists) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_INFO,
                            ENTITY_NAME, "A certificate could not be found"
                                    + " with common name: "
                                    + mCertCommonName
                                    + ". Creating new VPN connection"
                                    + " entry, but with cert auth mode"
                                    + " set to Automatic.");
                    // Replaces the Manual mode set in processCreate; no common name or hash is
                    // stored, so the entry is saved without a fixed cert.
                    mNewConnection.SetCertAuthMode(CertAuthMode.Automatic);
                }
                // Save the vpn connection list.
                if (saveNewConnection(mNewConnection)) {
                    mCallback.ImportEndCB(true, // success
                            mContext.getString(
                                    R.string.create_conn_successful),
                            new HashMap<>());
                    return;
                }

                String errorMessage = mContext
                        .getString(R.string.create_conn_failed);
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                        ENTITY_NAME, errorMessage);
                if (!mSaveEndedImport) {
                    mCallback.ImportEndCB(false, // failed
                            errorMessage,
                            new HashMap<>());
                }
            }
        }
    };

    /**
     * Listener for the client certificate list and the
     * ImportPKCS12Complete/SCEP messages.
     */
    private ICertificateListener mCertificateListener = new ICertificateListener.Stub() {
        @Override
        public void ClientCertificateCB(IVpnCertificateList certList)
                throws RemoteException {
            // Called on a binder thread. The list is stored before the message is posted so
            // handleMessage, on the handler's thread, reads this list.
            mCertList = certList;
            // Handler will process message on the main thread.
            mHandler.sendEmptyMessage(ConnectionUtils.CREATE_VPN_CONN);
        }

        @Override
        public void ImportPKCS12CompleteCB(byte[] pfx,
                String certificateImportError) throws RemoteException {
            // unused.
        }

        @Override
        public void SCEPEnrollStartCB() throws RemoteException {
            // unused.
        }

        @Override
        public void SCEPEnrollExitCB() throws RemoteException {
            // unused.
        }
    };

    /**
     * Constructor.
     *
     * @param cb The callback instance passed to this handler api. Must be non
     *           null.
     * @param c A valid application context.
     * @param service A valid vpn service instance.
     */
    public ConnectionUtils(IImportOperationCB cb, Context c,
            IVpnService service)
    {
        // All three are dereferenced later without further checks, so nulls are rejected here.
        if (cb == null || c == null || service == null) {
            throw new IllegalArgumentException(
                    "Null argument(s) passed to ConnectionImporter()");
        }
        mCallback = cb;
        mContext = c;
        mVpnService = service;

        // Register the certificate listener for any client certificate list
        // requests.
        boolean status = mCallback.RegisterCertificateListener(mCertificateListener);

        // If the registration failed then return a failure to the caller.
        if (!status) {
            // A failed registration is reported through ImportEndCB but does not throw; the
            // instance is still returned to the caller.
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "failed to register cert listener");
            mCallback.ImportEndCB(false, // failed
                    mContext.getString(R.string.failed_to_register),
                    new HashMap<>());
        }
    }

    //
    // VPN Connection creation related api.
    //
    /**
     * Creates a vpn connection using the given name and host. If the given name
     * is null then the host is used for the connections name.
     *
     * @param name Optional. Name for the new vpn connection.
     * @param host Required. Host name for this new connection.
     * @return Returns the new vpn connection, or null on error.
     */
    private VpnConnection createConnection(String name, String host)
    {
        VpnConnection newConnection = null;

        // The result is null for a null host or a failed AIDL call.
        if (host == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                    ENTITY_NAME,
                    "Invalid null host parameter.");
        } else {
            // If the input name is null set the name equal to the host.
            if (name == null) {
                // Example: a null name with host "h1" gives an entry named "h1".
                name = host;
            }
            // Need to get a new vpn connection first, but to bring that over
            // the aidl we need this other object first.
            try {
                // mConnectionList is kept because saveNewConnection saves through it, so this must
                // run before any save; each call replaces it with a fresh list.
                mConnectionList = mVpnService.GetConnectionList();
                newConnection = mConnectionList.CreateNew();
            } catch (RemoteException e) {
                AppLog.logDebugMessage(
                        AppLog.Severity.DBG_ERROR,
                        ENTITY_NAME,
                        "AIDL call failed.", e);
                return newConnection;
            }

            // Set data on the new connection instance.
            newConnection.SetName(name);
            newConnection.SetHost(host);
        }
        return newConnection;
    }

    /**
     * Processes a request to create a new vpn connection.
     *
     * @param name Optional. Name for the vpn connection. The host is used if
     *            it is not given.
     * @param host Required. Host address for the new vpn connection.
     * @param usecert Optional. Indicates if a client cert should be used when
     *            connecting.
     * @param certCommonName Optional. Used with usecert parameter to identify
     *            the client cert to use. The java layer will request the client
     *            certs and if one matching this common name exists it will be
     *            used otherwise the new connection will be set to automatically
     *            select.
     * @param protocol optional. Indicates the tunnelling protocol to use.
     * @param authentication optional. Indicates the internet key exchange
     *            authentication mode to use.
     * @return Returns true to indicate success.
     */
    public boolean processCreate(String name, String host, String usecert,
            String certCommonName, String protocol,
            String authentication, String ike_identity)
    {
        boolean bSuccess = false;
        mNewConnection = createConnection(name, host);
        if (null == mNewConnection) {
            mCallback.ImportEndCB(false, mContext.getString(R.string.create_conn_invalid_host),
                    new HashMap<>());
            return false;
        }
        // Both are stored in fields because, when a common name is given, creation finishes later
        // in mHandler rather than in this call.
        mCertCommonName = certCommonName;

        // A common name takes precedence, and when it is set usecert is ignored. When both are
        // null, cert auth mode stays as CreateNew left it. usecert counts as true only for "true"
        // in any letter case, as Boolean.valueOf(String) parses it, so "1" or "yes" disable cert
        // auth.
        if (usecert != null || certCommonName != null) {
            // If the cert common name is set then manual mode is used and
            // use cert is irrelevant.
            if (certCommonName != null) {
                // The get client certificates is called and then completion
                // of the connection creation and save of the connection list
                // is completed in the cert registered callback.
                mNewConnection.SetCertAuthMode(CertAuthMode.Manual);
                try {
                    // The certificate list arrives later through mCertificateListener; on failure
                    // false is returned and ImportEndCB is not called.
                    mVpnService.GetClientCertificates();
                } catch (RemoteException e) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                            ENTITY_NAME,
                            "GetClientCertificates failed.", e);
                    return bSuccess;
                }
                // Returning true here only means the request was sent; saving and the final
                // ImportEndCB happen in mHandler. The protocol, authentication and ike_identity
                // arguments are not applied on this path.
                mRequestedCerts = true;
                // Class attributes will be used for continuing the creation
                // of the vpn connection entry.
                return true;
            } else {
                // Check if argument usecert=true
                if (Boolean.valueOf(usecert)){
                    // Client certificate authentication is Automatic
                    mNewConnection.SetCertAuthMode(CertAuthMode.Automatic);
                }
                else {
                    // Client certificate authentication is Disabled
                    mNewConnection.SetCertAuthMode(CertAuthMode.Disabled);
                }
            }
        }
        // Set ipsec as the protocol.
        if (protocol != null && protocol.equalsIgnoreCase(ConnectProtocolType.Ipsec.toString())) {
            // Protocol matches ConnectProtocolType.Ipsec's name ignoring case; any other value,
            // including null, selects SSL.
            mNewConnection.SetIsIPsecUsed(true);

            // Set the authentication parameters.
            if (authentication != null) {
                // The raw URI string is handed over as given; only the three EAP modes below also
                // take an IKE identity, and other modes ignore ike_identity.
                mNewConnection.SetIPsecAuthModeViaURI(authentication);
                // The possible ike-identity should be set
                if (authentication.equalsIgnoreCase(IPsecAuthMode.USER_AUTH_IKE_EAP_GTC.toString()) ||
                    authentication.equalsIgnoreCase(IPsecAuthMode.USER_AUTH_IKE_EAP_MD5.toString()) ||
                    authentication.equalsIgnoreCase(IPsecAuthMode.USER_AUTH_IKE_EAP_MSCHAPv2.toString()))
                    {
                        if (ike_identity == null) {
                            // No ike-identity given as a parameter, so the
                            // empty string is set instead of null.
                            mNewConnection.SetIKEIdentity("");
                        } else {
                            mNewConnection.SetIKEIdentity(ike_identity);
                        }
                    }
            }
            else {
                // genericipsec is the default authentication
                mNewConnection
                .SetIPsecAuthMode(IPsecAuthMode.USER_AUTH_IKE_EAP_ANYCONNECT);
            }
        }
        else {
            // ssl is the default protocol
            mNewConnection.SetIsIPsecUsed(false);
        }

        // Save the new connection entry.
        if (!saveNewConnection(mNewConnection)) {
            String errorMessage = mContext
                    .getString(R.string.create_conn_failed);
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                    ENTITY_NAME, errorMessage);
            if (!mSaveEndedImport) {
                mCallback.ImportEndCB(false, // failed
                        errorMessage,
                        new HashMap<>());
            }
        }
        else {
            mCallback.ImportEndCB(
                    true, // success
                    mContext.getString(R.string.create_conn_successful),
                    new HashMap<>());
            bSuccess = true;
        }

        return bSuccess;
    }

    /**
     * Processes a request to connect to a vpn connection. Creates the
     * connection entry if necessary.
     *
     * @param name Optional. Name of the vpn connection to attempt to connect
     *            to.
     * @param host Optional. Host address of the vpn connection. It must be
     *            provided if the vpn entry does not already exist and the name
     *            is not provided.
     * @param prefill Optional. Map of credentials to prefill in the vpn login
     *            entry.
     * @param onSuccess Optional. Name of the local application which should be
     *            launched on successfully establishing the vpn connection.
     * @param onError Optional. Name of the local application to launch if the
     *            vpn connection fails.
     * @return Returns true on success.
     */
    public boolean processConnect(String name, String host,
            JniHashMap prefill, String onSuccess, String onError)
    {
        boolean bSuccess = false;
        // Get or create a vpn connection entry to use
        VpnConnection vpnConnection = getConnection(name, host, mVpnService);
        try {
            // Don't attempt a new connection if connection is already happening.
            if (mVpnService.IsConnected()) {
                // An existing tunnel blocks any new connect request, even one for the same entry.
                String errorMessage = mContext.getString(
                        R.string.connection_already_established);
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, errorMessage);
                mCallback.ImportEndCB(false, errorMessage,
                        new HashMap<>());
                return bSuccess;
            }
            // null params means we want a connection to the active connection.
            if (name == null && host == null) {
                // The active entry is only looked up, never created; with no active entry the
                // request fails.
                String activeName = mVpnService.GetConnectionList().GetActive();
                if (activeName == null) {
                    String errorMessage = mContext.getString(R.string.no_active_connection);
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, errorMessage);
                    mCallback.ImportEndCB(false, errorMessage,
                            new HashMap<>());
                    return bSuccess;
                }
                vpnConnection = mVpnService.GetConnectionList().GetConnection(activeName);
            }
        } catch (RemoteException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "Could not connect to active connection.", e);
            // Returns false without calling ImportEndCB.
            return bSuccess;
        }
        // Only a miss in the lookup creates and saves a new entry; an entry found by name, by host
        // or as the active one is reused unchanged.
        if (vpnConnection == null) {
            vpnConnection = createConnection(name, host);
            if (vpnConnection == null) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "Failed to create a VpnConnection" +
                        " with the given host and name");
                return bSuccess;
            }

            if (!saveNewConnection(vpnConnection)) {
                String errorMessage = mContext
                        .getString(R.string.create_conn_failed);
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        errorMessage);
                if (!mSaveEndedImport) {
                    mCallback.ImportEndCB(false, // failed
                            errorMessage,
                            new HashMap<>());
                }
                return bSuccess;
            }
        }

        // Either vpn connection entry exists or it was just created.
        // Send intent to launch the connect activity for this vpn entry.
        Intent connectIntent = new Intent(
                "com.cisco.anyconnect.vpn.android.CONNECTION_ACTIVITY_ACTION_CONNECT_INTENT");

        // With CLEAR_TOP and SINGLE_TOP, a running connect activity in the task is reused and gets
        // this intent, and activities above it are closed, instead of a second copy being stacked.
        connectIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The entry is identified to the activity by its name only.
        connectIntent.putExtra("com.cisco.anyconnect.vpn.android.CONNECTION_ACTIVITY_CONNECT_KEY",
                vpnConnection.GetName());

        // Pass prefill credentials to connect activity via connectIntent.
        if (prefill != null) {
            connectIntent.putExtra("com.cisco.anyconnect.vpn.android.CONNECTION_ACTIVITY_CREDENTIALS_PREFILL_KEY",
                    new JniHashMapParcel(prefill));
        }

        // Pass in local application activities that if set must be launched
        // based on if the vpn connection was successful or not.
        if (onSuccess != null) {
            connectIntent.putExtra("com.cisco.anyconnect.vpn.android.CONNECTION_ACTIVITY_ONSUCCESS_KEY",
                    onSuccess);
        }
        if (onError != null) {
            connectIntent.putExtra("com.cisco.anyconnect.vpn.android.CONNECTION_ACTIVITY_ONERROR_KEY",
                    onError);
        }

        // Launch the connect activity.
        mCallback.LaunchActivityOrService(
                connectIntent,
                false /*bService*/);

        // Success means the connect activity was launched, not that the tunnel is up; no message
        // is given.
        mCallback.ImportEndCB(true, null,
                new HashMap<>());
        bSuccess = true;

        return bSuccess;
    }

    /**
     * Processes a request to tear down a vpn connection.
     */
    public void processDisconnect() {
        Intent toDisconnect = new Intent("com.cisco.anyconnect.vpn.android.service.ACTION_WIDGET_DISCONNECT");
        // setClass makes the intent explicit so it goes to VpnService; success is reported without
        // waiting for the tunnel to go down.
        toDisconnect.setClass(mContext, VpnService.class);
        mCallback.LaunchActivityOrService(
                toDisconnect,
                true /*bService*/);

        mCallback.ImportEndCB(true, null,
                new HashMap<>());
    }

    /**
     * Saves the new connection value and does specific error notifications to
     * the callback function if necessary.
     *
     * @param newConnection The newly created VpnConnection instance.
     * @return Returns true on success, false on failure.
     */
    private boolean saveNewConnection(VpnConnection newConnection)
    {
        boolean bSuccess = false;
        int saveResult;
        mSaveEndedImport = false;
        try {
            // Uses the list from the last createConnection call; the result is a bitmask of
            // VpnConnectionValidationError flags.
            saveResult = mConnectionList.Save(newConnection);
        } catch (RemoteException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                    ENTITY_NAME, "Failed to save the vpn connection.", e);
            return bSuccess;
        }
        // Each test needs every bit of that flag's mask set in saveResult. Duplicate name is
        // tested first, so a result carrying both it and invalid host reports only the duplicate
        // name.
        if (VpnConnectionValidationError.DuplicateName.GetBitmask()
                == (VpnConnectionValidationError.DuplicateName.GetBitmask()
                        & saveResult)) {
            String errorMessage = mContext.getString(R.string.create_conn_duplicate_name);
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, errorMessage);
            mSaveEndedImport = true;
            mCallback
                    .ImportEndCB(false, // failed
                            errorMessage,
                            new HashMap<>());
        } else if (VpnConnectionValidationError.InvalidHost.GetBitmask()
                == (VpnConnectionValidationError.InvalidHost.GetBitmask()
                        & saveResult)) {
            String errorMessage = mContext.getString(R.string.create_conn_invalid_host);
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, errorMessage);
            mSaveEndedImport = true;
            mCallback.ImportEndCB(false, // failed
                    errorMessage,
                    new HashMap<>());
        } else if (VpnConnectionValidationError.None.GetBitmask() != saveResult) {
            // Any other error is only logged.
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "Failed to save the new vpn connection entry.");
        }
        else {
            // Only this path returns true; the two specific errors above have already ended the
            // import through ImportEndCB, the generic one has not.
            bSuccess = true;
        }
        return bSuccess;
    }

    //
    // DRY utils
    //
    /**
     * Gets the vpn connection entry using the given name or host. If both names
     * are provided then the host must match the connection with the given name.
     *
     * @param name optional. Name of the desired connection.
     * @param host optional. Host to search for when return the connection.
     * @param service IVpnService instance to use when performing AIDL calls.
     *            Must not be null.
     * @return Returns a Vpn Connection instance with the given name or host, or
     *         null if such a connection could not be found.
     */
    public static VpnConnection getConnection(String name, String host,
        IVpnService service)
    {
        VpnConnection vpnConnection = null;

        // One or both has to be set.
        if (name == null && host == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                    ENTITY_NAME, "getConnection, Invalid null parameters.");
        } else if (service == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                    ENTITY_NAME, "getConnection, null service passed");
        } else {
            // Get the vpn connection based on any given name.
            if (name != null) {
                // A name that does not exist gives null at once, even if some entry has the given
                // host.
                try {
                    vpnConnection = service.GetConnectionList()
                            .GetConnection(name);
                } catch (RemoteException e) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                            ENTITY_NAME, "GetConnectionList failed.", e);
                    return null;
                }
                if (vpnConnection == null) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                            ENTITY_NAME, "No connection named, "
                                    + name + ", was found.");
                    return null;
                }
            }

            // Short circuit if not using host as well. Otherwise, if required
            // use host to verify the given name or search for a matching
            // host.
            if (host != null) {
                if (vpnConnection != null) {
                    // Validate that it is equal to the vpn connection.
                    if (!host.equalsIgnoreCase(vpnConnection.GetHost())) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                                ENTITY_NAME, "Host name, " + host + ", did"
                                        + " not match connection " + name);
                        // A name and host that disagree give null, so processConnect tries to
                        // create a new entry from them.
                        vpnConnection = null;
                    }
                } else {
                    // Reached only when no name was given.
                    vpnConnection = findConnectionByHost(host, service);
                }

            }
        }
        return vpnConnection;
    }

    /**
     * Looks for a VpnConnection with the given host address.
     *
     * @param host Host address to use to check if a connection already exists.
     * @param service IVpnService instance to use when performing AIDL calls.
     *            Must not be null.
     * @return The VpnConnection entry with the given host.
     */
    private static VpnConnection findConnectionByHost(String host,
            IVpnService service)
    {
        VpnConnection vpnConnection;

        try {
            IVpnConnectionList connectionList = service.GetConnectionList();
            List<String> connectionNames = connectionList.GetAllNames();
            // Returns the first entry, in GetAllNames order, whose host matches exactly; null when
            // none match or an AIDL call fails.
            for (String name : connectionNames) {
                vpnConnection = connectionList.GetConnection(name);
                if (host.equals(vpnConnection.GetHost())) {
                    AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_INFO,
                            ENTITY_NAME, "Found VpnConnection, "
                                    + name + ", with matching host name " + host);
                    return vpnConnection;
                }
            }
        } catch (RemoteException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                    ENTITY_NAME, "VpnService aidl call failed.", e);
            return null;
        }
        return null;
    }

    /**
     * Collects distinct, non-empty profile names in connection order, keeping the first
     * occurrence. Example: profiles "a", "", "a", "b" give ["a", "b"]. contains on the list is
     * linear, so cost grows with the square of the count.
     */
    public static List<String> GetAllImportedProfileNames(VpnConnectionListImpl list) {
        List<String> profiles = new LinkedList<String>();

        List<String> connections = list.GetAllConnectionNames();

        for (String conn : connections) {
            VpnConnection c = list.GetConnection(conn);
            if (c != null) {
                String profile = c.GetProfileName();

                if (profile != null && !profile.equals("") && !profiles.contains(profile)) {
                    profiles.add(profile);
                }
            }
        }

        return profiles;
    }
}
