package com.cisco.android.nchs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Credentials;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.cisco.android.nchs.ComponentManifest.ComponentService;
import com.cisco.android.nchs.ComponentManifest.ServiceId;
import com.cisco.android.nchs.aidl.IImportClientCertCB;
import com.cisco.android.nchs.aidl.INCHSShutdownListener;
import com.cisco.android.nchs.aidl.INetworkComponentHostService;
import com.cisco.android.nchs.aidl.INetworkComponentSupportService;
import com.cisco.android.nchs.aidl.NCHSNativeServiceState;
import com.cisco.android.nchs.aidl.NCHSNativeServiceStateParcel;
import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.aidl.NCHSReturnCodeParcel;
import com.cisco.android.nchs.aidl.NCHSState;
import com.cisco.android.nchs.aidl.NCHSStateParcel;
import com.cisco.android.nchs.aidl.NativeComponentInfo;
import com.cisco.android.nchs.aidl.StringBuilderParcel;
import com.cisco.android.nchs.codesign.VerifyFileSignatureJava;
import com.cisco.android.nchs.io.FileUtils;
import com.cisco.android.nchs.ipc.IIPCServer;
import com.cisco.android.nchs.permissions.Prerequisites;
import com.cisco.android.nchs.support.CertificateManager;
import com.cisco.android.nchs.support.DeviceInfoManager;
import com.cisco.android.nchs.support.IPCBroadcastServerImpl;
import com.cisco.android.nchs.support.NCSSIPCServer;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.ui.helpers.GlobalAppHelpers;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.AppLog.Severity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class NetworkComponentHostService extends Service implements IComponentPropertyManager
{
    private static final String ENTITY_NAME = "NetworkComponentHostService";

    private static final String CODE_SIGNING_DER_ASSET = "codeSign.der";
    private static final long NCHS_OP_TIMEOUT_MILLISECONDS = 70000;
    private static final int NCHS_OP_TIMEOUT_PER_KB = 15;
    private static final int SOCKET_SERVER_SHUTDOWN_MILLIS = 5000; 
    private static final String BOOT_FILE_NAME = "launchatboot";
    private static final String DATA_DIRECTORY_NAME = "data";
    private static final String MANIFEST_FILE_NAME = "services.xml";
    private static final String METADATA_FILE_NAME = "data.dat";
    private static final int HONEYCOMB_VERSION_CODE = 11;
    private static final int HONEYCOMB_MR1_VERSION_CODE = 12;
    private static final int HONEYCOMB_MR2_VERSION_CODE = 13;
    private static final long NOTIFICATION_DEBOUNCE_TIMEOUT_MS = 1500;
    private static final int WAIT_FOR_SIGNALLING_SERVICE_TIMEOUT_MILLISECONDS = 8 * 1000;
    private static final int SIGNALLING_SERVICE_WAIT_INTERVAL_MILLISECONDS = 2 * 1000;
    public static final String NCHS_PROPERTY_KEY_HIDEICON = "HideIcon";
    public static final String NCHS_PROPERTY_KEY_BOOTLAUNCH = "BootLaunch";
    
    /** Default for launching at boot (used if not specified.) */
    public static final boolean DEFAULT_BOOTLAUNCH = false;

    
    /** Default mode for hiding/displaying the notification icon. */
    public static final boolean DEFAULT_HIDEICON = true;

    /** String comparison value for boolean 'true'. */
    public static final String STRING_TRUE = Boolean.TRUE.toString();
    /** String comparison value for boolean 'false'. */
    public static final String STRING_FALSE = Boolean.FALSE.toString();

    /** If Unix Uid = 0, then we're running in root mode */
    private static final int ROOT_UID = 0;
    
    /** Default seed to use for certificate store access */
    private static final String DEFAULT_SEED = "<default-seed>";
    /** Preference key noting that the host was assigned the default seed */
    private static final String DEFUALT_SEED_USED = "default_seed_used";

    /** Our local List of Loaded Components.  Loaded from files stored on the system managed by us */
    private final LinkedList<ComponentManifest> mComponents = new LinkedList<ComponentManifest>();  
    
    private final RemoteCallbackList<INCHSShutdownListener> mShutdownListenerList = new RemoteCallbackList<INCHSShutdownListener>();
	private boolean mShutdownInProgress = false;
    /** Certificate Manager used for verifying signed archive, and managing certificates used later. */
    private CertificateManager mCertMgr;
    /** Device info manager used to manage device meta-data. */
    private DeviceInfoManager mDevMgr;

	private static final int CERT_TIMEOUT_MS = 2 * 60 * 1000; // 2 minutes
	private static final int CERT_TIMEOUT_MSG = 1;
	private static final int WAIT_SERVER_START_TIMEOUT_MS = 1000;
    /** Main-thread handler which runs service requests, the certificate import timeout and debounced notification posts. */
    private final Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
		    if (CERT_TIMEOUT_MSG == msg.what) {
		        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Certificate operation timed out.");
		        if (null != mImportClientCertCallback) {
		            try {
						mImportClientCertCallback.OnImportCompleted(new NCHSReturnCodeParcel(NCHSReturnCode.RESULT_OPERATION_TIMED_OUT), new byte[]{});
					}
		            catch (RemoteException e) {
		                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "OnImportCompleted failed.", e);
					}
		        }
		        mImportClientCertCallback = null;
		    } else if (POST_NOTIFICATION_MSG == msg.what) {
		        if (shouldDisplayIcon()) {
		            mNotificationMgr.notify(NCHS_STATE_NOTIFICATION_ID, mStateNotification);
		        }
		    }
		}
	};
    private IImportClientCertCB mImportClientCertCallback;
    private static final int POST_NOTIFICATION_MSG = 2;
    

    public static final String EXTRA_CERT_IMPORT_RESULT_CODE = "success";
    public static final String EXTRA_CERT_IMPORT_RESULT_CERT_ALIAS = "cert_alias";
    public static final String ACTION_CERT_IMPORT_RESULT = "com.cisco.android.nchs.ACTION_CERT_IMPORT_RESULT";

    /** State notification, to be placed in the system notification bar.  It will continuously be updated as native services
     * are started and stopped. */
    private static final int NCHS_STATE_NOTIFICATION_ID = 4444;
    /** A foreground service has to be started in order for our process to not die.  This has to be started in onCreate so it
     * uses an empty notification; the state notification is posted separately in updateStateNotification. */
    private static final int NCHS_FOREGROUND_SERVICE_ID = 4443;
    /** Notification which will be displayed in the notification icon status-bar */
    private Notification mStateNotification;
    private NotificationManager mNotificationMgr; 
    /** Receives package removal broadcasts so that components of removed apps are uninstalled */
    private BroadcastReceiver mGlobalPackageEventReceiver;
    /** Receives completion/failure broadcasts of externally proxied operations */
    private BroadcastReceiver mNCHSPackageEventReceiver;
    /** Requests are synchronous, blocking the callers until they are complete.  This lock serializes all
     * out of process requests, so there is only one pending out of process operation at a time. */
    private final Object mOutProcRequestLock = new Object();
    private final LinkedList<Object> mOutProcRequestResult = new LinkedList<Object>();
    /** Counts of posted and completed out of process requests, guarded by mOutProcRequestResult. */
    private long mOutProcPostedCount = 0;
    private long mOutProcCompletedCount = 0;
    private final LinkedList<Object> mInProcRequestResult = new LinkedList<Object>();
    
    /** package names which are associated with notification profile keys */
    private final Set<String> mNotificationPackages = new HashSet<String>();
    /** does the global configuration tell us to display the icon */
    private boolean mDisplayNotificationConfig = false;
    /** Collection of all the IPC servers which are currently running */
    private final Map<String, IIPCServer> mIPCServers = new HashMap<String, IIPCServer>();   
    private final Set<ServiceId> mSignallingServices = new CopyOnWriteArraySet<ServiceId>();
    
    /** The AIDL remote interface stencil for the NCHS Service.  It is used to communicate NCHS service 
     * requests remotely (AIDL based proxies) */
    private INetworkComponentHostService.Stub mNCHS = new INetworkComponentHostService.Stub()
    {
		@Override
		public NCHSReturnCodeParcel GetNetworkComponentProperty(String packageID, String key, StringBuilderParcel value) throws RemoteException {
			Credentials creds = new Credentials(this.getCallingPid(), this.getCallingUid(), this.getCallingUid());
			return new NCHSReturnCodeParcel(NetworkComponentHostService.this.getNetworkComponentProperty(creds, packageID, key, value, NetworkComponentHostService.this.isBinderRequestInProc()));
		}

		@Override
		public NCHSReturnCodeParcel InstallNetworkComponent(String packageID, String packageComponentArchivePath, String signaturePath, int uid) throws RemoteException {
			final int callingUid = this.getCallingUid();
			Credentials creds = new Credentials(this.getCallingPid(), callingUid, callingUid);
			if ((callingUid != Process.myUid())
					&& (!NetworkComponentHostService.this.isCallerAuthorizedForPackage(creds, packageID) || ((callingUid != ROOT_UID) && (uid != callingUid)))) {
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "UID: " + callingUid + " is not authorized to install package: " + packageID);
				return new NCHSReturnCodeParcel(NCHSReturnCode.RESULT_PERMISSION_DENIED);
			}
			return new NCHSReturnCodeParcel(NetworkComponentHostService.this.installNetworkComponent(packageID, packageComponentArchivePath, signaturePath, uid, NetworkComponentHostService.this.isBinderRequestInProc()));
		}

		@Override
		public NCHSReturnCodeParcel IsNativeServiceRunning(String packageID, String serviceName) throws RemoteException {
			Credentials creds = new Credentials(this.getCallingPid(), this.getCallingUid(), this.getCallingUid());
			return new NCHSReturnCodeParcel(NetworkComponentHostService.this.isNativeServiceRunning(creds, packageID, serviceName, NetworkComponentHostService.this.isBinderRequestInProc()));
		}

		@Override
		public NCHSReturnCodeParcel IsNetworkComponentInstalled(String packageID) throws RemoteException {
			Credentials creds = new Credentials(this.getCallingPid(), this.getCallingUid(), this.getCallingUid());
			return new NCHSReturnCodeParcel(NetworkComponentHostService.this.isNetworkComponentInstalled(creds, packageID, NetworkComponentHostService.this.isBinderRequestInProc()));
		}

		@Override
		public NCHSReturnCodeParcel SetNetworkComponentProperty(String packageID, String key, String value) throws RemoteException {
			Credentials creds = new Credentials(this.getCallingPid(), this.getCallingUid(), this.getCallingUid());
			return new NCHSReturnCodeParcel(NetworkComponentHostService.this.setNetworkComponentProperty(creds, packageID, key, value, NetworkComponentHostService.this.isBinderRequestInProc()));
		}

		@Override
		public NCHSReturnCodeParcel StartNativeService(String packageID, String serviceName) throws RemoteException {
			Credentials creds = new Credentials(this.getCallingPid(), this.getCallingUid(), this.getCallingUid());
			return new NCHSReturnCodeParcel(NetworkComponentHostService.this.startNativeService(creds, packageID, serviceName, NetworkComponentHostService.this.isBinderRequestInProc()));
		}

		@Override
		public NCHSReturnCodeParcel StopNativeService(String packageID, String serviceName) throws RemoteException {
			Credentials creds = new Credentials(this.getCallingPid(), this.getCallingUid(), this.getCallingUid());
			return new NCHSReturnCodeParcel(NetworkComponentHostService.this.stopNativeService(creds, packageID, serviceName, NetworkComponentHostService.this.isBinderRequestInProc()));			
		}

		@Override
		public NCHSReturnCodeParcel UninstallNetworkComponent(String packageID) throws RemoteException {
			Credentials creds = new Credentials(this.getCallingPid(), this.getCallingUid(), this.getCallingUid());
		    /* NCHS (O) will not remove PUA user data */
			return new NCHSReturnCodeParcel(NetworkComponentHostService.this.uninstallNetworkComponent(creds, packageID, true, NetworkComponentHostService.this.isBinderRequestInProc()));
		}

		@Override
		public NCHSReturnCodeParcel UpdateComponentState(String packageID, String state,
				NCHSStateParcel stateType) throws RemoteException {
			Credentials creds = new Credentials(this.getCallingPid(), this.getCallingUid(), this.getCallingUid());
			return new NCHSReturnCodeParcel(NetworkComponentHostService.this.updateComponentState(creds, packageID, state, stateType, NetworkComponentHostService.this.isBinderRequestInProc()));
		}

		@Override
		public NCHSReturnCodeParcel SetDisplayNotifications(String packageID, String activity, boolean showNotifications) {
			Credentials creds = new Credentials(this.getCallingPid(), this.getCallingUid(), this.getCallingUid());
			return new NCHSReturnCodeParcel(NetworkComponentHostService.this.setDisplayNotifications(creds, packageID, activity, showNotifications, NetworkComponentHostService.this.isBinderRequestInProc()));
		}

		@Override
		public NativeComponentInfo[] GetAllComponentInfo() throws RemoteException {
			return NetworkComponentHostService.this.getAllComponentInfo(NetworkComponentHostService.this.isBinderRequestInProc());

		}

        @Override
        public NCHSReturnCodeParcel GetNCHSState(NCHSStateParcel state) throws RemoteException {
            Credentials creds = new Credentials(this.getCallingPid(), this.getCallingUid(), this.getCallingUid());
            return new NCHSReturnCodeParcel(NetworkComponentHostService.this.getNCHSState(creds, state, NetworkComponentHostService.this.isBinderRequestInProc()));
        }

        @Override
        public NCHSReturnCodeParcel GetNativeServiceState(String packageID, String serviceName, NCHSNativeServiceStateParcel outState) throws RemoteException {
            Credentials creds = new Credentials(this.getCallingPid(), this.getCallingUid(), this.getCallingUid());
            return new NCHSReturnCodeParcel(NetworkComponentHostService.this.getNativeServiceState(creds, packageID, serviceName, outState, NetworkComponentHostService.this.isBinderRequestInProc()));
        }

        @Override
        public NCHSReturnCodeParcel IsDeviceSupported() throws RemoteException {
            return new NCHSReturnCodeParcel((NetworkComponentHostService.this.isDeviceSupported(NetworkComponentHostService.this.isBinderRequestInProc()) ?  NCHSReturnCode.RESULT_OPERATION_COMPLETED : NCHSReturnCode.RESULT_OPERATION_FAILED));
        }

        @Override
        public NCHSReturnCodeParcel IsDeviceInfoAvailable() throws RemoteException {
            return new NCHSReturnCodeParcel((NetworkComponentHostService.this.isDeviceInfoAvailable(NetworkComponentHostService.this.isBinderRequestInProc()) ?  NCHSReturnCode.RESULT_OPERATION_COMPLETED : NCHSReturnCode.RESULT_OPERATION_FAILED));
        }

		@Override
		public NCHSReturnCodeParcel RegisterShutdownListener(String packageID, INCHSShutdownListener listener) throws RemoteException {
			Credentials creds = new Credentials(this.getCallingPid(), this.getCallingUid(), this.getCallingUid());
			return new NCHSReturnCodeParcel(NetworkComponentHostService.this.registerListener(creds, packageID,
					"shutdown", mShutdownListenerList, listener, NetworkComponentHostService.this.isBinderRequestInProc()));
		}

		@Override
		public com.cisco.android.nchs.aidl.NCHSReturnCodeParcel UnregisterShutdownListener(String packageID, INCHSShutdownListener listener) throws RemoteException {
			Credentials creds = new Credentials(this.getCallingPid(), this.getCallingUid(), this.getCallingUid());
			return new NCHSReturnCodeParcel(NetworkComponentHostService.this.unregisterListener(creds, packageID,
					"shutdown", mShutdownListenerList, listener, NetworkComponentHostService.this.isBinderRequestInProc()));
		}

		@Override
		public com.cisco.android.nchs.aidl.NCHSReturnCodeParcel ShutdownService(String packageID, String message) throws RemoteException {
			Credentials creds = new Credentials(this.getCallingPid(), this.getCallingUid(), this.getCallingUid());
			return new NCHSReturnCodeParcel(NetworkComponentHostService.this.initiateShutdown(creds, packageID,
					message, NetworkComponentHostService.this.isBinderRequestInProc()));
		}

    };
    
    private INetworkComponentSupportService.Stub mNCSS = new INetworkComponentSupportService.Stub() {

        @Override
        public NCHSReturnCodeParcel ImportClientCert(IImportClientCertCB callback)throws RemoteException {
            return new NCHSReturnCodeParcel(NetworkComponentHostService.this.importClientCertFromKeyChain(NetworkComponentHostService.this.isBinderRequestInProc(), callback));
        }

    };
    
    private IIPCServer.IIPCServerCB mIpcServerCB = new IIPCServer.IIPCServerCB() {

        @Override
        public void onIPCServerStarted() {
            mServicesLatch.countDown();
        }
    };

    private CountDownLatch mServicesLatch;

    private Object handleServiceRequest(Runnable op, String name, boolean isInProc){
        return handleServiceRequest(op, name, isInProc, NCHS_OP_TIMEOUT_MILLISECONDS);
    }
    
    /** Sends the passed runnable to our Handler to be operated on the main loop. 
     * If this is an out of process request, then this will block the calling thread 
     * until the the request is fulfilled or the timeout expires. 
     * @param op The operation to be handled on our handler. 
     * @param name name to use for logging purposes.
     * @param isInProc whether this is an in-process request (run synchronously) or out of process (posted to the handler)
     * @param timeout how long to wait for an out of process result, in milliseconds
     * @return the result from running the runnable via our handler, or null if an error occured. */
    private Object handleServiceRequest(Runnable op, String name, boolean isInProc, long timeout){
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "handleServiceRequest");
        
        if (isInProc) {
            /* Synchronous */
            AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Running " + name + "() synchronously");
            op.run();
            // The result object should have been set during the run call 
            if (!mInProcRequestResult.isEmpty()) {
                return mInProcRequestResult.remove();
            }
        }
        else {
            /* OUT OF PROCESS  - lock so we can handle our request */
            synchronized (mOutProcRequestLock) {
                AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Posting message to run " + name + "()");
                /* Wait on the result lock in order to get our result */
                synchronized(mOutProcRequestResult){
                    // To avoid deadlock, NEVER run these without the result lock
                    mOutProcRequestResult.clear();
                    final long ticket = ++mOutProcPostedCount;
                    mHandler.post(op);
                    try{
                        /* Wait until reply thread calls notify().  */
                        final long deadline = System.currentTimeMillis() + timeout;
                        long remaining = timeout;
                        while (mOutProcCompletedCount < ticket && remaining > 0) {
                            mOutProcRequestResult.wait(remaining);
                            remaining = deadline - System.currentTimeMillis();
                        }
                    }
                    catch(InterruptedException E){
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "interrupted while waiting on result for " + op);
                        return null;
                    }
                    
                    if (mOutProcCompletedCount >= ticket && !mOutProcRequestResult.isEmpty()) {
                        return mOutProcRequestResult.remove();
                    }
                }
            }
        }
        
        return null;
    }

    /** Hands the result of an operation to the waiting request thread. 
     * @param result The result to hand off to the requesting thread.  In-process results are always queued;
     * out of process results are queued only if non-null and for the latest request, and the waiting thread is notified. */
    private void setOpResult(Object result, boolean isInProc){
        if (isInProc) {
            mInProcRequestResult.add(result);
        } else { 
            /* post our result to the requesting mHandler thread (will wait on this in handleServiceRequest()) */
            synchronized(mOutProcRequestResult){
                mOutProcCompletedCount++;
                if (null != result && mOutProcCompletedCount == mOutProcPostedCount) {
                    mOutProcRequestResult.add(result);
                }
                mOutProcRequestResult.notify();
            }
        }
    }
    
    /** @return true if the current Binder call comes from our own process. */
    private boolean isBinderRequestInProc(){ 
        return (Binder.getCallingPid() == Process.myPid());
}
    
    private boolean isCallerAuthorizedForPackage(Credentials creds, String packageID){
        if(creds.getUid() != ROOT_UID) { 
            String packages[] = this.getPackageManager().getPackagesForUid(creds.getUid());
            if (packages != null) {
                for(String pack:packages){
                    if(pack.equals(packageID)){
                        return true;
                    }
                }
            }
            else {
                // no packages for this UID. denied.
                return false;
            }
            AppLog.logDebugMessage(Severity.DBG_WARN, ENTITY_NAME, creds.getUid() + 
            		" cannot access " + packageID);
            return false;
        }
        return true;
        
    }

    /** Fetches the File for the data directory file associated with the package. 
     * @param packageID the package ID to get the file for. 
     * @return The data File.  The file may not currently exist, as it is lazily created */ 
    private File getDataFileForPackage(String packageID){
        File dataDir = getDataDirectoryForPackage(packageID);
        return new File(dataDir.getAbsolutePath() + File.separator + METADATA_FILE_NAME);
    }
    
    /** Fetches the Data directory file associated with the package.  If the data directory exists, 
     * but is the wrong type, then it is deleted, and a directory is created.  If the data directory does
     * not exist, then the directory will be created.  In all cases the directory is then marked as not executable. 
     * 
     * @param packageID the package ID to get the file for.
     * @return The data file.  This will contain a directory (created if necessary) */ 
    private File getDataDirectoryForPackage(String packageID){
        File installDirectory = getInstallPathForPackage(packageID);
        
        File dataDir = new File(installDirectory.getAbsolutePath() + File.separator + DATA_DIRECTORY_NAME);
        try {
            if (!dataDir.exists()) {
            	dataDir.mkdir();
            } 
            else if (!dataDir.isDirectory()) {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Data directory already exists, but is not a directory.  Deleting...");
                dataDir.delete();
                dataDir.mkdir();
            }
        }
    	finally {
    		try {
    			/* Make sure non-PUA apps can't see NCHS data */
    			FileUtils.SetExecutable(dataDir.getAbsolutePath(), false);
            }
            catch (Exception E) {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Failed to make data directory executable", E);
            }	
    	}
        
        return dataDir;
    }
    
    /** Returns the service of the component of packageID which matches the serviceName parameter.
     * @param packageID package identifier of the requested service
     * @param serviceName the name of the service that should be retrieved
     * @return A handle to the component service, or null if none was found */
    private ComponentService getComponentServiceForPackage(String packageID, String serviceName){
        ComponentService service = null;
        for(ComponentManifest m: mComponents){
            if(!m.getPackageName().equals(packageID)){
                continue;
            }
            service = m.getServiceByID(serviceName);
            if(service != null){
                return service;
            }
        }
        
        return service;
    }

    /** Starts native services for the component manifest passed */
    private NCHSReturnCode startComponent(ComponentManifest manifest){
        final List<ServiceId> signallingServices = manifest.getSignallingServices();
        mSignallingServices.addAll(signallingServices);
        for(ComponentService service:manifest.getServices()){
            if (!startComponentServiceProcess(service)) {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Could not start: " + service.getID());
                stopComponent(manifest);
                mSignallingServices.removeAll(signallingServices);
                return NCHSReturnCode.RESULT_OPERATION_ERROR;
            }
        }
        return signallingServices.size() > 0 ? NCHSReturnCode.RESULT_WAIT_FOR_COMPONENT_START : NCHSReturnCode.RESULT_OPERATION_COMPLETED; 
    }
    
    private NCHSReturnCode waitForSignallingServices(final String packageId, final String serviceId) {
        final List<ServiceId> waitForList = new ArrayList<ServiceId>();
        if (serviceId == null) {
            final ComponentManifest manifest = getManifestForPackage(packageId);
            waitForList.addAll(manifest.getSignallingServices());
        }
        else {
            waitForList.add(new ServiceId(packageId, serviceId));
        }
        final long startTime = System.currentTimeMillis();
        synchronized (mSignallingServices) {
            while (needsToWaitForServices(waitForList)) {
                try {
                    mSignallingServices.wait(SIGNALLING_SERVICE_WAIT_INTERVAL_MILLISECONDS);
                }
                catch (InterruptedException e) {
                    // intentionally ignore
                }
                long currentTime = System.currentTimeMillis();
                if (currentTime - startTime > WAIT_FOR_SIGNALLING_SERVICE_TIMEOUT_MILLISECONDS) {
                    return NCHSReturnCode.RESULT_OPERATION_TIMED_OUT;
                }
            }
        }
        return NCHSReturnCode.RESULT_OPERATION_COMPLETED; 
    }
    
    private boolean needsToWaitForServices(final List<ServiceId> waitForList) {
        for (ServiceId serviceId : waitForList) {
            if (mSignallingServices.contains(serviceId)) {
                return true;
            }
        }
        return false;
    }
    
    protected void onServiceReady(final String packageId, final String serviceId, final boolean isInProc){
        final Runnable op = new Runnable() {
            @Override
            public void run() {
                final ComponentManifest manifest = getManifestForPackage(packageId);
                if (null == manifest) {
                    setOpResult(null, isInProc);
                } else {
                    final ComponentService service = manifest.getServiceByID(serviceId);
                    if (null == service) {
                        setOpResult(null, isInProc);
                    } else {
                        service.onSignalReady();
                        setOpResult(null, isInProc);
                    }
                }
            }
        };
        handleServiceRequest(op, "onServiceReady", isInProc);
        final ServiceId serviceIdentifier = new ServiceId(packageId, serviceId);
        synchronized (mSignallingServices) {
            mSignallingServices.remove(serviceIdentifier);
            mSignallingServices.notifyAll();
        }
        sendServiceReadyIntent(packageId, serviceId);
    }
    
    private void sendServiceReadyIntent(final String packageId, final String serviceId) {
        Intent intent = new Intent("NCHS_COMPONENT_SERVICE_READY_INTENT");
        intent.putExtra("package_name", packageId);
        intent.putExtra("service_name", serviceId);
        sendBroadcast(intent);
    }
    
    /* Assumption by the app is that the passed service is a native service which we can execute a command for, making JUST that service start execution */
    private boolean startComponentServiceProcess(ComponentService service){
        return service.startProcess(this.isRootLaunchRequired());
    }

    /** Stops all native service running in the component referred to by packageID.
     * @param packageID The identifier for the package whose running services should be stopped.
     * @return NCHSReturnCode value indicating success (RESULT_OPERATION_COMPLETED) or failure. */
    private NCHSReturnCode stopComponent(String packageID){
        final ComponentManifest manifest = getManifestForPackage(packageID);
        if(null == manifest){
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Package: " + packageID + " is not installed, cannot stop it...");
            return NCHSReturnCode.RESULT_OPERATION_ACCESS_APP_DATA;
        }
        
        final ArrayList<String> deadNotifications = new ArrayList<String>();
        for (final String key : mNotificationPackages) {
            /* keys have the form "<packageID>/<key>" */
            if (key.startsWith(packageID) && key.length() > packageID.length() && '/' == key.charAt(packageID.length())) {
                AppLog.logDebugMessage(Severity.DBG_TRACE, ENTITY_NAME, "removing notification key='" + key + "'");
                deadNotifications.add(key);
            }
        }
        mNotificationPackages.removeAll(deadNotifications);
        
        if(stopComponent(manifest)){
            return NCHSReturnCode.RESULT_OPERATION_COMPLETED;
        }
        
        
        return NCHSReturnCode.RESULT_OPERATION_ERROR;
    }
    

    /** Stops all services associated with the component.
     * @param manifest The manifest of the component which should be stopped. 
     * @return true if all component processes were successfully stopped. */
    private boolean stopComponent(ComponentManifest manifest){
        int failureCnt = 0;
        for (ComponentService service : manifest.getServices()){
            if (!stopComponentService(service)) {
               AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Could not stop service: " + service.getID() + " for package: " + manifest.getPackageName());
                failureCnt ++;
            }
        }
        if (failureCnt > 0) {
            return false;
        }
        manifest.setStateDescription(null);
        return true;
    }
    
    private boolean stopComponentService(ComponentService service){
    	return service.stopProcess();
    }

    /** Stops all running services for all installed components. 
     * @return true if all running services were stopped, or were not running. */
    private boolean stopAllRunningServices(){
        int failureCnt = 0;
        int totalCnt = 0;
        for (final ComponentManifest manifest: mComponents) {
            final List<ComponentService> services = manifest.getServices();
            for (final ComponentService service : services) {
                if(NCHSNativeServiceState.STOPPED != service.getState()){
                	totalCnt ++;
                    if (!stopComponentService(service)) {
                       AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Could not stop service: " + service.getID());
                        failureCnt ++;
                    }
                }
            }
            manifest.setStateDescription(null);
        }
        
        if (failureCnt > 0) {
           AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Failed to stop " + failureCnt + " of " + totalCnt + " running processes");
            return false;
        }
       AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Succesfully stopped all " + totalCnt + " running processes");
        return true;
    }
    
    
    /** Attempts to parse the component manifest file for the passed package.
     * @param packageID The com.example.package identifier which is being accessed.
     * @param uid Linux UID that will parent the launched components,
     * <code>null</code> indicates no parent.
     * @return a populated component manifest object, or null if a failure occured. */
    private ComponentManifest parseComponentManifest(String packageID, String uid){
        ComponentManifest manifest = null; 
        try{
            manifest = new ComponentManifest(packageID, this.getInstallPathForPackage(packageID), this, this);
            if (null != uid) {
                manifest.setReservedProperty("ANDROID_PARENT_APP_USER_ID", uid);
            }
            manifest.setReservedProperty("NATIVE_COMPONENT_DATA_ID", getDataDirectoryForPackage(packageID).toString());
            if (!manifest.populateFromXmlFile(getManifestPathForPackage(packageID))) {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Could not parse XML manifest.  returning null");
                manifest = null;
            }
        }
        catch(IllegalArgumentException E){
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "IllegalArgumentException occured during creation of manifest", E);
            manifest = null;
        }
        
        return manifest;
    }

    /**
     * Fetches the File object referencing the root installation directory for the package.  The directory is not created here.
     * 
     * @param packageID the com.example.package identifier for the package which we want to install
     * @return The File object for the directory.
     */
    private File getInstallPathForPackage(String packageID) {
        return new File(this.getFilesDir().getAbsolutePath() + File.separator + packageID);
    }
    
    /** Label from the manifest, or if that's not present, from the application itself */
    private String getLabelForPackage(String packageID){
        ComponentManifest manifest = getManifestForPackage(packageID);
        if (null == manifest) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "label requested for package that isn't installed");
            return null;
        } else {
            final String manifestLabel = manifest.getLabel();
            if(null != manifestLabel){
                return manifestLabel;
            }
            /* Otherwise, try to get the label from the application */
            final PackageManager pm = this.getPackageManager(); 
            try {
                final ApplicationInfo ai = pm.getApplicationInfo(packageID, 0);
                return (String)pm.getApplicationLabel(ai);
            }
            catch (PackageManager.NameNotFoundException e) { /* intentional fall through */ }
        }
        
        return null;
    }
    
    /** Gets the component manifest which is installed locally.
     * @param packageID The com.example.package identifier of the package for which we should fetch the manifest
     * @return The component manifest requested, or null if the passed package does not belong to the local list of installed components. */
    private ComponentManifest getManifestForPackage(String packageID){
        for(ComponentManifest manifest:mComponents){
            if(manifest.getPackageName().equals(packageID)){
                return manifest;
            }
        }
        
        return null;
    }

    /** Gets the File object referencing the Manifest file associated with the package.  If this file
     * does not exist, then it likely means that  the package does not exist.  If such a package name
     * is passed, then it will be ignored, and a null File will be returned.
     * @param packageID The com.example.package identifier for the package for which we want the manifest file.
     * @return The manifest file, or null if the file could not be found (does not exist).
     */
    private File getManifestPathForPackage(String packageID){
        final File manifestFile = new File(this.getFilesDir() + File.separator + packageID + File.separator + 
            MANIFEST_FILE_NAME);
        return (manifestFile.exists()) ? manifestFile : null;
    }
    
    /** Attempts to install the zips into the packageInstallDir
     * @param archive The Path + Filename of the archive we want to install
     * @param installDir the directory to which we want to install the signed archive
     * @return boolean indicating success or failure */
    private boolean installNetworkComponentFiles(File archive, File installDir){
    	AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Installing to: " + installDir.getAbsolutePath());
		if (!installDir.exists()) {
		    AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Install directory does not exist yet, creating");
		    if (!installDir.mkdir()) {
		        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Could not create the install directory");
		        return false;
		    }
		}
		
		try {
            FileUtils.SetExecutable(installDir.getAbsolutePath(), false);
        }
        catch (Exception E) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Failed to make installation directory executable", E);
        }
		
		return unZipComponentFiles(archive, installDir);
			
    }    
    
    private boolean unZipComponentFiles(File archive, File location){
      final int BUFFER = 4096;
      boolean success = true;
      ZipInputStream zis;
      try  {
           ZipEntry entry;
           zis = new ZipInputStream(new FileInputStream(archive));
           try {
               while((entry = zis.getNextEntry()) != null) {
                   String fileName = location.getAbsolutePath() + File.separator + entry.getName();
                   AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "Extracting:  " + entry.getName());
                   if (!isPathInsideDirectory(new File(fileName), location)) {
                       AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Archive entry resolves outside the install directory: " + entry.getName());
                       success = false;
                       break;
                   }
                    if (!entry.isDirectory()){
                        int count;
                        final FileOutputStream fos = new FileOutputStream(fileName);
                        final BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);
                        try {
                            byte data[] = new byte[BUFFER];
                            while ((count = zis.read(data, 0, BUFFER)) != -1) {
                               dest.write(data, 0, count);
                            }
                            dest.flush();
                        } finally {
                            dest.close();
                        }
                    } else {
                        File f = new File(fileName);
                        if (! f.exists ()) { 
                            if (! f.mkdirs ()) {
                               AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Could not create directory structure for: " + fileName);
                               success = false;
                               break;
                            }
                        }
                    }
               }
           } catch (IOException e) {
              AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected IOException occurred while unzipping", e);
              success = false;
           } finally {
                 try { zis.close(); } catch (IOException ignored) {}
           }
        } catch (FileNotFoundException e1) {
           AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Zip file could not be found", e1);
           success = false;
        }
      
        return success;
    }
    
    
    /** @return true if the canonical form of file lies within the canonical form of directory. */
    private static boolean isPathInsideDirectory(File file, File directory) throws IOException {
        final String dirPath = directory.getCanonicalPath();
        final String filePath = file.getCanonicalPath();
        final String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.equals(dirPath) || filePath.startsWith(prefix);
    }
    
    /** Deletes all files and folders under this, and all nested folders.
     * @param path The file or directory to delete.  It may or may not be an actual directory 
     * @return whether the file or directory was successfully deleted */
    private synchronized boolean deleteDirectory(File path, final int depth) {
    	
    	/* Prevent infinite recursion */
    	if(1000 == depth) {
    		return false;
    	}
    	
        if (path.exists() && path.isDirectory()) { 
            final File[] files = path.listFiles();
            for (int i = 0; i < files.length; i++ ) {
            	final File file = files[i];
                if (file.isDirectory()) {
                    if (!deleteDirectory(file, depth + 1)) {
                        return false;
                    }
                }
                else {
                    if (!file.delete()) {
                        return false;
                    }
                }
            }
        }
        
        
        // The directory is now empty so delete it
        return path.delete();
        
    }
    
    
    /** Verifies the integrity of the archive passed as Archive File, using the Signature File as the signature.  
     * @param archive The File representing the filesytem where the Distribution is locally present.
     * @param signature this is the filesystem object of the code signing file
     * @return boolean indicating whether the archive passed the trust test 
     */
    private boolean isArchiveTrusted(File archive, File signature){
        boolean success = false;
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "isArchiveTrusted()");
        VerifyFileSignatureJava verifier = new VerifyFileSignatureJava(mCertMgr);
       
        try {
            verifier.SetCatalog(signature.getAbsolutePath());
        } catch (IllegalArgumentException e1) {
           AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Could not set catalog", e1);
            return success;
        } catch (FileNotFoundException e1) {
           AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Could not set catalog", e1);
            return success;
        } 
        
        try {
           success = verifier.IsValid(archive.getAbsolutePath(), "Cisco Systems, Inc.");
        } catch (IllegalArgumentException e) {
           AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Could not verify the archive", e);
        } catch (FileNotFoundException e) {
           AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Could not verify the archive", e);
        }
        
        return success;
    }

    /** Starts all services which are marked to run at startup */
    private void launchRunAtStartupServices(){
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "LaunchRunAtStartupServices");

        if (!isDeviceSupported()) {
           AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Device is not supported, not starting services");
            return;
        }
        
        for(ComponentManifest manifest: mComponents){
           AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Checking : " + manifest.getPackageName() + " for startup services");
            for(ComponentService service:manifest.getServices()){
                if(service.isRunAtStartup()){
                   AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "starting: " + service.getID());
                    if (!startComponentServiceProcess(service)) {
                       AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Could not start service: " + service.getID());
                    }
                }
            }
        }
    }

    
    /** Registers the receivers for package removals and for completion of externally proxied operations */
    private void initGlobalPackageEventBroadcastReceiver(){
        mGlobalPackageEventReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                final Uri packageURI = intent.getData();
                final String packageID;
                if(!packageURI.isOpaque()){
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Package URI passed was of unknown form.");
                    return;
                }
                packageID = packageURI.getSchemeSpecificPart();
                if (isNetworkComponentInstalled(packageID)) {
                   AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Native Components for: " + packageID + " found, uninstalling");
                    final Credentials creds = new Credentials(Process.myPid(), Process.myUid(), Process.myUid()); 
                    /* Request is sent from the global package event, NOT an outside process */
                    /* NCHS will not remove the PUA data */
                    final NCHSReturnCode stat = uninstallNetworkComponent(creds, packageID, true, true);
                    if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != stat) {
                       AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Uninstall failed for " + packageID);
                    }
                }
            }
        };
                
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        this.registerReceiver(mGlobalPackageEventReceiver, filter);
        
       
        /* Signals the targeted IPC server (or all of them) that an externally proxied operation has completed or failed. */
        mNCHSPackageEventReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final boolean success = (intent.getAction().equalsIgnoreCase("com.cisco.android.nchs.NCHS_EXTERNAL_OPERATION_COMPLETED_INTENT"));
                final String key = intent.getStringExtra("KEY_IPC_TARGET_SERVER");
                if (null == key) {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "No targeted IPC server passed, will notify all servers");
                    /* User did not specify target server.  invoke callbacks across all known servers. */
                    for (final Map.Entry<String, IIPCServer> e : mIPCServers.entrySet()) {
                        e.getValue().signalRequestedOperationCompleted(success);
                    }
                }
                else {
                    final IIPCServer server = mIPCServers.get(key);
                    if (null == server) {
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "could not find the intended receiver of the operation completed event");
                    }
                    else {
                        server.signalRequestedOperationCompleted(success);
                    }
                }
            }
        };
        
        final IntentFilter filter1 = new IntentFilter();
        filter1.addAction("com.cisco.android.nchs.NCHS_EXTERNAL_OPERATION_COMPLETED_INTENT");
        filter1.addAction("com.cisco.android.nchs.NCHS_EXTERNAL_OPERATION_FAILED_INTENT");
        this.registerReceiver(mNCHSPackageEventReceiver, filter1);
    }

    /** Attempts to install a new component into the current running NCHS system.  Upon successful verification of
     * the entire archive, and of the passed signature, the manifest will be loaded and the component's services will be started.
     * @param packageComponentArchivePath SHOULD BE ABSOLUTE PATH!!! Relative paths have not been tested. The path + filename of the archive file (local + full path)
     * @param signaturePath SHOULD BE ABSOLUTE PATH!!! Relative paths have not been tested. The path + filename of the signature (local + full path)
     * @param packageID The com.example.package identifier for the component which will be installed.
     * @param uid The UID for which to set as Parent for the newly launched Native Services.  DOESN'T EFFECT THE DATA FOLDER'S USER OR PERMISSTIONS.
     * @return the overall status for the installation. */
    protected NCHSReturnCode installNetworkComponent(final String packageID, final String packageComponentArchivePath, final String signaturePath, final int uid, final boolean isInProc){
        final File archive = new File(packageComponentArchivePath);
        final File signatureFile = new File(signaturePath);
        final File installDir = this.getInstallPathForPackage(packageID);
        
        // calculate timeout based on target's file size:
        // NCHS_OP_TIMEOUT_PER_KB milliseconds per KB, with a minimum of NCHS_OP_TIMEOUT_MILLISECONDS
        long timeout = NCHS_OP_TIMEOUT_MILLISECONDS;
		if (archive.exists()) {
			long temp = ((archive.length() / 1024) * NCHS_OP_TIMEOUT_PER_KB);
			if (temp > NCHS_OP_TIMEOUT_MILLISECONDS) {
				timeout = temp;
			}
		}

        final Runnable installOp = new Runnable(){
            @Override
            public void run() {
                try{
                	if (!isDeviceSupported()) {
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Device is not supported (permissions/root access not granted)");
                        setOpResult(NCHSReturnCode.RESULT_PRECONDITIONS_NOT_MET, isInProc);
                        return;
                	}
                	if(null == packageID || packageID.equals("")){
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "PackageName was null or empty, failure"); 
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                        return;
                    }
                    
                	if(null == packageComponentArchivePath || packageComponentArchivePath.equals("")){
                       AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "packageComponentArchivePath was null or empty, failure");
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                        return;
                    }
                	
                	if(null == signaturePath || signaturePath.equals("")){
                       AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "signaturePath was null or empty, failure"); 
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                        return;
                    }
                    
                	if(uid < 0){
                       AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "installNetworkComponent failed due to invalid uid: " + uid); 
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                        return;
                    }
                    
                    if (isNetworkComponentInstalled(packageID)) {
                       AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Component " + packageID + " is already installed");
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_FAILED, isInProc);
                        return;
                    }
                    
                    /* Make sure archive has an acceptable signature */
                    if(!isArchiveTrusted(archive, signatureFile)){
                       AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Component is not trusted, will not install");
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_FAILED, isInProc);
                        return;
                    }
                    /* Install components into system */
                    if (!installNetworkComponentFiles(archive, installDir)) {
                       AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Component could not be installed");
                        /* Remove partially installed files */
                        deleteDirectory(installDir, 0);
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_FAILED, isInProc);
                        return;
                    }                   
                    /* Now that we know the files are present, parse the manifest and handle new component */
                    final ComponentManifest manifest = parseComponentManifest(packageID, Integer.toString(uid));
                    if (null == manifest) {
                       AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Component Manifest could not be parsed");
                        /* Remove partially installed files */
                        deleteDirectory(installDir, 0);
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_FAILED, isInProc);
                        return;
                    }
                    
                    final NCHSReturnCode ret = startComponent(manifest);
                    if((ret != NCHSReturnCode.RESULT_OPERATION_COMPLETED) && (ret != NCHSReturnCode.RESULT_WAIT_FOR_COMPONENT_START)){
                       AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Component could not be started");
                        /* Remove partially installed files */
                        deleteDirectory(installDir, 0);
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_FAILED, isInProc);
                        return;
                    }
                    /* Our component was launched.  We add it to our list so we'll keep track of it */
                    mComponents.add(manifest);
                    setOpResult(ret, isInProc);
                }
                catch(Exception E){
                   AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Exception thrown in getNetworkComponentProperty()", E); 
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                }
            }
        };
        
        NCHSReturnCode ret = (NCHSReturnCode)handleServiceRequest(installOp, "installNetworkComponent", isInProc, timeout);
        if(null == ret){
            ret = NCHSReturnCode.RESULT_OPERATION_ERROR;
        } else if (NCHSReturnCode.RESULT_WAIT_FOR_COMPONENT_START == ret) {
            ret = waitForSignallingServices(packageID, null);
            if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != ret) {
               AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Failed to wait for all " + packageID + "'s services to start");
                // We need to clean up that service
                final Runnable cleanupOp = new Runnable(){
                    @Override
                    public void run() {
                        try {
                            stopComponent(packageID);
                            deleteDirectory(installDir, 0);
                            mComponents.remove(getManifestForPackage(packageID));
                        } finally {
                            setOpResult(null, isInProc);
                        }
                    }
                };
                handleServiceRequest(cleanupOp, "installNetworkComponentCleanup", isInProc);
            }
        }
        return ret;        
        
    }

    /** Uninstalls a component.  Used by the AIDL interface and when the package removal event is broadcast.
     * @param creds The caller credentials to be verified as authorized.
     * @param packageID The com.example.package identifier for the component which will be deleted, and uninstalled.
     * @param preserveData if true, everything except the data directory will be deleted.
     * @return NCHSReturnCode RESULT_OPERATION_COMPLETED indicates success,
     * RESULT_OPERATION_FAILED indicates that the component was not installed, RESULT_OPERATION_ERROR indicates a malformed call or an 
     * internal error.... */
    protected NCHSReturnCode uninstallNetworkComponent(final Credentials creds, final String packageID, final boolean preserveData, final boolean isInProc){
    	final Runnable uninstallOp = new Runnable(){
            @Override
            public void run() {
                try{
                	if(!isDeviceSupported()) {
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Device is not supported (permissions/root access not granted)");
                        setOpResult(NCHSReturnCode.RESULT_PRECONDITIONS_NOT_MET, isInProc);
                        return;
                    }
                	
                    if(null == packageID || packageID.equals("")){
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "PackageName was null or empty, failure"); 
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                        return;
                    }
                    
                    if (!isNetworkComponentInstalled(packageID)) {
                       AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Package: " + packageID + " is not installed, cannot continue with uninstall");
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_FAILED, isInProc);
                        return;
                    }
                    
                    if((creds.getUid() != Process.myUid()) && (!isCallerAuthorizedForPackage(creds, packageID))){
                       AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "UID: " + creds.getUid() + " is not authorized to access package: " + packageID);
                        setOpResult(NCHSReturnCode.RESULT_PERMISSION_DENIED, isInProc);
                        return;
                    }
                    
                    
                    setOpResult(uninstallNetworkComponent(packageID, preserveData), isInProc);
                }
                catch(Exception E){
                   AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Exception thrown in getNetworkComponentProperty()", E); 
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                }
            }
        };
        
        NCHSReturnCode ret = (NCHSReturnCode)handleServiceRequest(uninstallOp, "uninstallNetworkComponent", isInProc);
        if(null == ret){
            ret = NCHSReturnCode.RESULT_OPERATION_ERROR;
        }
        updateStateNotification(null);
        return ret;
	}
	
	/** Logic to actually uninstall the network component.
	 * @param packageID The com.example.package identifier for the component which will be deleted, and uninstalled.
	 * @param preserveData if true, everything except the data directory will be deleted. 
	 * @return NCHSReturnCode RESULT_OPERATION_COMPLETED indicates success,
     * RESULT_OPERATION_FAILED indicates that the component was not installed, RESULT_OPERATION_ERROR indicates a malformed call or an 
     * internal error.... */
	private NCHSReturnCode uninstallNetworkComponent(final String packageID, final boolean preserveData) {
		NCHSReturnCode ret;
		if (!isNetworkComponentInstalled(packageID)) {
           AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Package: " + packageID + " is not installed, cannot continue with uninstall");
           return NCHSReturnCode.RESULT_OPERATION_FAILED;
		}
		
		ret = stopComponent(packageID);
		if(NCHSReturnCode.RESULT_OPERATION_COMPLETED != ret){
           AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Could not stop Component: " + packageID + ", stopping uninstall process");
			return ret;
		}
		
		if (preserveData) {
			// Delete all files and folders, except for the "data" directory
			File installDir = getInstallPathForPackage(packageID);
			if (!installDir.exists()) {
				return NCHSReturnCode.RESULT_OPERATION_COMPLETED;
			}
			for (File f : installDir.listFiles()) {
				if (f.isDirectory() && f.getName().equals(DATA_DIRECTORY_NAME)) {
					// skip this folder
				}
				else if (f.isDirectory()) {
					if (!deleteDirectory(f, 0)) {
					   AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Could not delete directory: " + f.getAbsolutePath());
						return NCHSReturnCode.RESULT_OPERATION_ERROR;
					}
				}
				else {
					if (!f.delete()) {
					   AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Could not delete: " + f.getAbsolutePath());
						return NCHSReturnCode.RESULT_OPERATION_ERROR;
					}
				}
			}
		}
		else if (!deleteDirectory(this.getInstallPathForPackage(packageID), 0)) {
		   AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Problem encountered while deleting directory for package: " + packageID);
			return NCHSReturnCode.RESULT_OPERATION_ERROR;
		}
			
		ComponentManifest manifest = this.getManifestForPackage(packageID);
		if(null == manifest){
           AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Could not get manifest for package: " + packageID + ", although isComponentInstalled returned true");
			return NCHSReturnCode.RESULT_OPERATION_FAILED;
		}
		else{
			this.mComponents.remove(manifest);
			return NCHSReturnCode.RESULT_OPERATION_COMPLETED;
		}
	}

    /** Launches the passed native service.
     * @param packageID The com.example.package identifier for the component which the service belongs to
     * @param serviceName the name of the service which should be launched.
     * @return The overall success of the operation (did it work?  Did it fail?) */
	protected NCHSReturnCode startNativeService(final Credentials creds, final String packageID, final String serviceName, final boolean isInProc){
	    final Runnable opStartService = new Runnable(){
            @Override
            public void run() {
                try{
                	if(!isDeviceSupported()){
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Device is not supported (permissions/root access not granted)");
                        setOpResult(NCHSReturnCode.RESULT_PRECONDITIONS_NOT_MET, isInProc);
                        return;
                	}
                    
                    if(!isCallerAuthorizedForPackage(creds, packageID)){
                       AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "UID: " + creds.getUid() + " is not authorized to access package: " + packageID);
                        setOpResult(NCHSReturnCode.RESULT_PERMISSION_DENIED, isInProc);
                        return;
                    }
                    
                    if(null == packageID || packageID.equals("")){
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "PackageName was null or empty, failure"); 
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                        return;
                    }
                    
                    setOpResult(startNativeService(packageID, serviceName), isInProc);
                }
                catch(Exception E){
                   AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Exception thrown in getNetworkComponentProperty()", E); 
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                }
            }
        };
        
        NCHSReturnCode ret = (NCHSReturnCode)handleServiceRequest(opStartService, "startNativeService", isInProc);
        if(null == ret){
            ret = NCHSReturnCode.RESULT_OPERATION_ERROR;
        } else if (NCHSReturnCode.RESULT_WAIT_FOR_COMPONENT_START == ret) {
            ret = waitForSignallingServices(packageID, serviceName);
            if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != ret) {
               AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Failed to wait for for service " + serviceName + " to start");
                // We need to clean up that service
                stopNativeService(packageID, serviceName);
            }
        }
        updateStateNotification(null);
        return ret;        
	}
    
    private NCHSReturnCode startNativeService(String packageID, String serviceName){
        final ComponentManifest manifest = getManifestForPackage(packageID);
        if(manifest == null){
           AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Package : " + packageID + " is not an installed component");
            return NCHSReturnCode.RESULT_OPERATION_FAILED;
        }
        
        final ComponentService service = manifest.getServiceByID(serviceName);
        if(service == null){
           AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Service: " + serviceName + " does not exist for package: " + packageID);
            return NCHSReturnCode.RESULT_OPERATION_FAILED;
        }
        if(NCHSNativeServiceState.STARTED == service.getState()){
            /* Success! it's already in the state you desire! */
           AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Service: " + serviceName + " is already running");
            return NCHSReturnCode.RESULT_OPERATION_COMPLETED;
        }
        if (service.signalsOnReady()) {
            mSignallingServices.add(new ServiceId(packageID, serviceName));
        }
        
        if(NCHSNativeServiceState.STARTING == service.getState() || startComponentServiceProcess(service)){
            return service.signalsOnReady() ? NCHSReturnCode.RESULT_WAIT_FOR_COMPONENT_START : NCHSReturnCode.RESULT_OPERATION_COMPLETED;
        }
        
        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Could not start component Service: " + service.getID());
        return NCHSReturnCode.RESULT_OPERATION_FAILED;
    }
	
    /** Stops the passed native service.
     * @param packageID The com.example.package identifier for the component to which the service belongs
     * @param serviceName the name of the service which should be stopped.
     * @return The overall success of the operation (did it work?  Did it fail?) */
	protected NCHSReturnCode stopNativeService(final Credentials creds, final String packageID, final String serviceName, final boolean isInProc){
	    final Runnable opStopService = new Runnable(){
            @Override
            public void run() {
                try{
                	if(!isDeviceSupported()){
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Device is not supported (permissions/root access not granted)");
                        setOpResult(NCHSReturnCode.RESULT_PRECONDITIONS_NOT_MET, isInProc);
                        return;
                	}
                    
                    if(!isCallerAuthorizedForPackage(creds, packageID)){
                       AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "UID: " + creds.getUid() + " is not authorized to access package: " + packageID);
                        setOpResult(NCHSReturnCode.RESULT_PERMISSION_DENIED, isInProc);
                        return;
                    }
                    
                    if(null == packageID || packageID.equals("")){
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "PackageName was null or empty, failure"); 
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                        return;
                    }
                    
                    setOpResult(stopNativeService(packageID, serviceName), isInProc);
                }
                catch(Exception E){
                   AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Exception thrown in getNetworkComponentProperty()", E); 
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                }
            }
        };
        
        NCHSReturnCode ret = (NCHSReturnCode)handleServiceRequest(opStopService, "stopNativeService", isInProc);
        if(null == ret){
            ret = NCHSReturnCode.RESULT_OPERATION_ERROR;
        }
        updateStateNotification(null);
        return ret;
	}
    
    private NCHSReturnCode stopNativeService(String packageID, String serviceName){
        final ComponentService service = getComponentServiceForPackage(packageID, serviceName);
        if (service != null) {
        	if (!stopComponentService(service)) {
        	    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Could not stop service: " + service.getID() + " for package: " + packageID);
                return NCHSReturnCode.RESULT_OPERATION_FAILED;
        	}
        	
        	return NCHSReturnCode.RESULT_OPERATION_COMPLETED;
        }
        else {
           AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Could not find a service with the packageID: " + packageID + " serviceName: " + serviceName);
            return NCHSReturnCode.RESULT_OPERATION_FAILED;
        }
    }

    /** Checks whether the passed native service is running.
     * @param packageID The com.example.package identifier for the component which the service belongs to
     * @param serviceName the name of the service which should be tested against.
     * @return RESULT_OPERATION_COMPLETED if the service is running, otherwise a failure or error code */
    protected NCHSReturnCode isNativeServiceRunning(final Credentials creds, final String packageID, final String serviceName, final boolean isInProc){
        final Runnable opIsRunning = new Runnable(){
            @Override
            public void run() {
                try{
                	if(!isDeviceSupported()){
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Device is not supported (permissions/root access not granted)");
                        setOpResult(NCHSReturnCode.RESULT_PRECONDITIONS_NOT_MET, isInProc);
                        return;
                	}
                    
                    if(!isCallerAuthorizedForPackage(creds, packageID)){
                       AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "UID: " + creds.getUid() + " is not authorized to access package: " + packageID);
                        setOpResult(NCHSReturnCode.RESULT_PERMISSION_DENIED, isInProc);
                        return;
                    }
                    
                    if(null == packageID || packageID.equals("")){
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "PackageName was null or empty, failure"); 
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                        return;
                    }
                    
                    setOpResult((isNativeServiceRunning(packageID, serviceName)) ? NCHSReturnCode.RESULT_OPERATION_COMPLETED : NCHSReturnCode.RESULT_OPERATION_FAILED, isInProc);
                }
                catch(Exception E){
                   AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Exception thrown in getNetworkComponentProperty()", E); 
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                }
            }
        };
        
        NCHSReturnCode ret = (NCHSReturnCode)handleServiceRequest(opIsRunning, "isNativeServiceRunning", isInProc);
        if(null == ret){
            ret = NCHSReturnCode.RESULT_OPERATION_ERROR;
        }
        return ret;
        
    }
    
	private boolean isNativeServiceRunning(String packageID, String serviceName){
		final ComponentService service = getComponentServiceForPackage(packageID, serviceName);
		return (service != null) && (NCHSNativeServiceState.STARTED == service.getState());
	}
	
	protected NCHSReturnCode isNetworkComponentInstalled(final Credentials creds, final String packageID, final boolean isInProc){
	    final Runnable opIsInstalled = new Runnable(){
            @Override
            public void run() {
                try{
                	if(!isDeviceSupported()){
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Device is not supported (permissions/root access not granted)");
                        setOpResult(NCHSReturnCode.RESULT_PRECONDITIONS_NOT_MET, isInProc);
                        return;
                	}
                	
                    if(!isCallerAuthorizedForPackage(creds, packageID)){
                       AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "UID: " + creds.getUid() + " is not authorized to access package: " + packageID);
                        setOpResult(NCHSReturnCode.RESULT_PERMISSION_DENIED, isInProc);
                        return;
                    }
                    
                    if(null == packageID || packageID.equals("")){
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "PackageName was null or empty, failure"); 
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                        return;
                    }
                    setOpResult((isNetworkComponentInstalled(packageID)) ? NCHSReturnCode.RESULT_OPERATION_COMPLETED : NCHSReturnCode.RESULT_OPERATION_FAILED, isInProc);
                }
                catch(Exception E){
                   AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Exception thrown in getNetworkComponentProperty()", E); 
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                }
            }
        };
        
        NCHSReturnCode ret = (NCHSReturnCode)handleServiceRequest(opIsInstalled, "isNetworkComponentInstalled", isInProc);
        if(null == ret){
            ret = NCHSReturnCode.RESULT_OPERATION_ERROR;
        }
        return ret;
	}
	
    /** Checks if the package referenced by the passed packageID is a component which has installed files.
     * @param packageID The com.example.package identifier for the component which is being queried.
     * @return true if the component's manifest file is present on the system */
	private boolean isNetworkComponentInstalled(String packageID){
		File manifestPath = getManifestPathForPackage(packageID);
		return ((manifestPath != null) && manifestPath.exists());
	}

	protected NCHSReturnCode setNetworkComponentProperty(final Credentials creds, final String packageID, final String key, final String value, final boolean isInProc){
	    final Runnable opSetProp = new Runnable(){
            @Override
            public void run() {
                try{
                	if(!isDeviceSupported()){
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Device is not supported (permissions/root access not granted)");
                        setOpResult(NCHSReturnCode.RESULT_PRECONDITIONS_NOT_MET, isInProc);
                        return;
                	}
                
                    if(null == packageID || packageID.equals("")){
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "PackageName was null or empty, failure"); 
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                        return;
                    }
                    
                    if(!isNetworkComponentInstalled(packageID)){
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "PackageName=" + packageID + " is not installed!"); 
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                        return;
                    }

                    if(!isCallerAuthorizedForPackage(creds, packageID)){
                       AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "UID: " + creds.getUid() + " is not authorized to access package: " + packageID);
                        setOpResult(NCHSReturnCode.RESULT_PERMISSION_DENIED, isInProc);
                        return;
                    }
                    setOpResult(setNetworkComponentProperty(packageID, key, value), isInProc);
                }
                catch(Exception E){
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Exception thrown in getNetworkComponentProperty()", E); 
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                }
            }
        };
        
        NCHSReturnCode ret = (NCHSReturnCode)handleServiceRequest(opSetProp, "setNetworkComponentProperty", isInProc);
        if(null == ret){
            ret = NCHSReturnCode.RESULT_OPERATION_ERROR;
        }
        return ret;

	}

	/** Attempts to set the property of an installed network component.  Overrides any existing properties.
	 * @param packageID The com.example.package identifier for the component which is being manipulated.
	 * @param key the key of the property that is to be set.
	 * @param value the new value to associate with the passed key.
	 * @return The status code verifying that the property was set, or to indicate any failures that occurred */
	private NCHSReturnCode setNetworkComponentProperty(String packageID, String key, String value){
		ComponentManifest manifest;
		manifest = getManifestForPackage(packageID);
		if(null != manifest){
			if(null == key){
			    AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "passed null key to setNetworkComponentProperty");
				return NCHSReturnCode.RESULT_OPERATION_ERROR; 
			}
			
			manifest.setProperty(key, value);
			NCHSReturnCode code = NCHSReturnCode.RESULT_OPERATION_COMPLETED;
			
			/* If it is a property change which affects the global application, call that method */
			if (0 == NCHS_PROPERTY_KEY_HIDEICON.compareToIgnoreCase(key)) {
				if (!updateConfigDisplayIcon()) {
					code = NCHSReturnCode.RESULT_OPERATION_ERROR;
				}
			}
			else if (0 == NCHS_PROPERTY_KEY_BOOTLAUNCH.compareToIgnoreCase(key)) {
                if (!updateBootLaunch()) {
                    code = NCHSReturnCode.RESULT_OPERATION_ERROR;
                }
			}
			
			return code;
		}
		AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Component: " + packageID + " is not present, cannot set property: " +
		    key + " to: " + value);
		return NCHSReturnCode.RESULT_OPERATION_FAILED;	
	}

    /** Gets the property of the passed packages manifest.
     * @param packageID The package ID of the component who's manifest we want to access.
     * @param key the name of the property we want to get.
     * @param value receives the value of the property, if present.
     * @return The status code of the operation. */
	protected NCHSReturnCode getNetworkComponentProperty(final Credentials creds, final String packageID, final String key, StringBuilderParcel value, final boolean isInProc){
	    final Runnable opGetProp = new Runnable(){
            @Override
            public void run() {
                final Object ret[] = new Object[2];
                final StringBuilder s = new StringBuilder("");
                try{
                    if(!isDeviceSupported()){
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Device is not supported (permissions/root access not granted)");
                        ret[0] = NCHSReturnCode.RESULT_PRECONDITIONS_NOT_MET;
                        ret[1] = null;
                        setOpResult(ret, isInProc);
                        return;
                    }
                    
                    if(!isCallerAuthorizedForPackage(creds, packageID)){
                       AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "UID: " + creds.getUid() + " is not authorized to access package: " + packageID);
                        ret[0] = NCHSReturnCode.RESULT_PERMISSION_DENIED;
                        ret[1] = null;
                        setOpResult(ret, isInProc);
                        return;
                    }
                    
                    if(null == packageID || packageID.equals("")){
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "PackageName was null or empty, failure"); 
                        ret[0] = NCHSReturnCode.RESULT_OPERATION_ERROR;
                        ret[1] = null;
                        setOpResult(ret, isInProc);
                        return;
                    }
                    
                    ret[0] = getNetworkComponentProperty(packageID, key, s);
                    ret[1] = s;
                    setOpResult(ret, isInProc);
                }
                catch(Exception E){
                   AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Exception thrown in getNetworkComponentProperty()", E); 
                    ret[0] = NCHSReturnCode.RESULT_OPERATION_ERROR;
                    ret[1] = null;
                    setOpResult(ret, isInProc);
                }
            }
        };
        
        if(null == value){
           AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "null StringBuilderParcel passed to GetNetworkComponentProperty, returning error");
            return NCHSReturnCode.RESULT_OPERATION_ERROR;
        }
        
        Object ret[] = (Object[])handleServiceRequest(opGetProp, "getNetworkComponentProperty", isInProc);
        if(null == ret){
            return NCHSReturnCode.RESULT_OPERATION_ERROR;
        }
        
        if(ret.length > 1 && null != ret[1]){
            value.getStringBuilder().append(ret[1].toString()); 
        }
        
        return (NCHSReturnCode)ret[0]; 
        
	}
	
    private NCHSReturnCode getNetworkComponentProperty(String packageID, String key, StringBuilder value){
        if (null == value) {
            throw new NullPointerException("StringBuilderParcel passed was null, error");
        }
        
		if(!isNetworkComponentInstalled(packageID)){
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Component: " + packageID + " is not installed cannot get property: " + key);
			return NCHSReturnCode.RESULT_OPERATION_FAILED;
		}
		
		ComponentManifest manifest = getManifestForPackage(packageID);
		if(null != manifest){
		    final String s = manifest.getProperty(key);
		    if(null != s){
		        try{
		            value.append(s);
		        }
		        catch(NullPointerException E){
		            /* We should NEVER get a null pointer exception here, since we check for it, but we'll alert just in case */
		           AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Null pointer exception occured when trying to add our string to the builder, caller error.", E); 
		            return NCHSReturnCode.RESULT_OPERATION_ERROR;
		        }
		        return NCHSReturnCode.RESULT_OPERATION_COMPLETED;
		    }
		   AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "property: " + key + " is not present for package: " + packageID);
		    return NCHSReturnCode.RESULT_OPERATION_FAILED;
		}
		
       AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Package: " + packageID + " is installed, but we could not get the manifest, error");
		return NCHSReturnCode.RESULT_OPERATION_ERROR;
    }

	
	protected NCHSReturnCode updateComponentState(final Credentials creds, final String packageID, final String state, final NCHSStateParcel stateType, final boolean isInProc) {
	    final Runnable opSetProp = new Runnable(){
            @Override
            public void run() {
                try{
                    if(!isCallerAuthorizedForPackage(creds, packageID)){
                       AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "UID: " + creds.getUid() + " is not authorized to access package: " + packageID);
                        setOpResult(NCHSReturnCode.RESULT_PERMISSION_DENIED, isInProc);
                        return;
                    }
                    
                    if(null == packageID || packageID.equals("")){
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "PackageName was null or empty, failure"); 
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                        return;
                    }
                    
                    if(null == state){
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "state was null, failure"); 
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                        return;
                    }

                    if(null == stateType){
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "stateType was null, failure"); 
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                        return;
                    }
                    setOpResult(updateComponentState(packageID, state, stateType), isInProc);
                }
                catch(Exception E){
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Exception thrown in getNetworkComponentProperty()", E); 
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                }
            }
        };
        
        NCHSReturnCode ret = (NCHSReturnCode)handleServiceRequest(opSetProp, "updateComponentState", isInProc);
        if(null == ret){
            ret = NCHSReturnCode.RESULT_OPERATION_ERROR;
        }
        return ret;
	}
	
	private NCHSReturnCode updateComponentState(String packageID, String state, NCHSStateParcel stateType) {
        ComponentManifest manifest;
	    manifest = getManifestForPackage(packageID);
	    if(null == manifest){
	        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Call to updateComponentState() made with invalid package: " + packageID);
	        return NCHSReturnCode.RESULT_OPERATION_ERROR; 
	    }
	    
	    /* Only update the notification if there was a change */
	    final String lastDescription = manifest.getMostRecentStatus(getResources());
	    if ((stateType.getState() == manifest.getState()) && state.equals(lastDescription)){
			AppLog.logDebugMessage(Severity.DBG_TRACE, ENTITY_NAME, "updateComponentState: duplicate state=" + manifest.getState() + "/" + lastDescription + " for " + packageID);
	    } else {
			AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "updateComponentState: from=" + manifest.getState() + "/" + lastDescription + ", to=" + stateType.getState() + "/" + state + " for " + packageID);
	    	manifest.setStateDescription(state);
	    	manifest.setState(stateType.getState());
	        updateStateNotification(state);
	        final Intent i = new Intent("NCHS_COMPONENT_STATE_UPDATED_INTNET");
	        i.putExtra("KEY_EXTRA_UPDATED_COMPONENT", this.getNativeComponentInfoForManifest(manifest));
	        sendBroadcast(i);
	    }
        return NCHSReturnCode.RESULT_OPERATION_COMPLETED;
	}

    
    /** Asks the proxy activity to install the application APK at the passed path. */
	protected NCHSReturnCode installApplicationAPK(final Credentials creds, final String packageID, final String applicationPath, final boolean isInProc){
	    final Runnable opInstallAPK = new Runnable(){
            @Override
            public void run() {
                try{
                	if(null == packageID || packageID.equals("")){
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "PackageName was null or empty, failure"); 
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                        return;
                    }
                    
                    final Intent intent = new Intent(NetworkComponentHostService.this, NCHSProxyActivity.class);
                    intent.putExtra("proxy_action", "install");
                    intent.putExtra("packageID", packageID);
                    intent.setDataAndType(Uri.fromFile(new File(applicationPath)), "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    /* Every NCHS-proxied startActivity must have this flag so it knows who to deliver it to on completion */
                    intent.putExtra("KEY_IPC_TARGET_SERVER", "com.cisco.android.nchs");
                    NetworkComponentHostService.this.startActivity(intent);

                   AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Activity Started");
                    /* The operation continues, and its result will be delivered to mNCHSPackageEventReceiver. */ 
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_COMPLETED, isInProc);
                }
                catch(Exception E){
                   AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Exception thrown in getNetworkComponentProperty()", E); 
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                }   
            }
        };
        
        NCHSReturnCode ret = (NCHSReturnCode)handleServiceRequest(opInstallAPK, "installApplicationAPK", isInProc);
        if(null == ret){
            ret = NCHSReturnCode.RESULT_OPERATION_ERROR;
        }
        return ret;
	}
	
	
	protected NCHSReturnCode uninstallApplicationAPK(final Credentials creds, final String packageID, final boolean isInProc){
	    Runnable opUninstallAPK = new Runnable(){
            @Override
            public void run() {
                try{
                	if(null == packageID || packageID.equals("")){
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "PackageName was null or empty, failure"); 
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                        return;
                    }
                    
                    Intent intent = new Intent(NetworkComponentHostService.this, NCHSProxyActivity.class);
                    intent.setData(Uri.fromParts("package", packageID, null));
                    intent.putExtra("packageID", packageID);
                    intent.putExtra("proxy_action", "delete");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    /* Every NCHS-proxied startActivity must have this flag so it knows who to deliver it to on completion */
                    intent.putExtra("KEY_IPC_TARGET_SERVER", "com.cisco.android.nchs");
                    NetworkComponentHostService.this.startActivity(intent);

                   AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Activity Started");
                    /* The operation continues, but the result will be returned by the OS */ 
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_COMPLETED, isInProc);
                    return;
                }
                catch(Exception E){
                   AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Exception thrown in getNetworkComponentProperty()", E); 
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                }
            }   
        };
        
        NCHSReturnCode ret = (NCHSReturnCode)handleServiceRequest(opUninstallAPK, "uninstallApplicationAPK", isInProc);
        if(null == ret){
            ret = NCHSReturnCode.RESULT_OPERATION_ERROR;
        }
        return ret;
	}
	
	protected NCHSReturnCode startExternalActivity(final Credentials creds, final String intentAction, final boolean isInProc){
	    final Runnable opStartActivity = new Runnable(){
            @Override
            public void run() {
                try{
                    if(null == intentAction || intentAction.equals("")){
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "intentAction was null or empty, failure"); 
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                        return;
                    }
                    
                    Intent intent = new Intent(NetworkComponentHostService.this, NCHSProxyActivity.class);
                    intent.putExtra("intent_action", intentAction);
                    intent.putExtra("proxy_action", "start_activity");
                    /* Required because we're launching out of non-Activity context */
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    /* Every NCHS-proxied startActivity must have this flag so it knows who to deliver it to on completion */
                    intent.putExtra("KEY_IPC_TARGET_SERVER", "com.cisco.android.nchs");
                    NetworkComponentHostService.this.startActivity(intent);

                   AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Activity Started");
                    /* The operation continues, but the result will be returned by the OS */ 
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_COMPLETED, isInProc);
                    return;
                }
                catch(Exception E){
                   AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Exception thrown in getNetworkComponentProperty()", E); 
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                }
            }
        };
        
        NCHSReturnCode ret = (NCHSReturnCode)handleServiceRequest(opStartActivity, "startExternalActivity", isInProc);
        if(null == ret){
            ret = NCHSReturnCode.RESULT_OPERATION_ERROR;
        }
        return ret;
	}
	
	/** @return All installed components (based on MANIFEST parsing) and any related component 
	 * (shows as component but has no MANIFEST, instead metadata from PackageManager is provided) */
    private NativeComponentInfo[] getAllComponentInfo(final boolean isInProc) {
	    final Runnable op = new Runnable(){
            @Override
            public void run() {
                try{
                    final List<NativeComponentInfo> infoList = getFullComponentList();
                    final NativeComponentInfo[] info = new NativeComponentInfo[infoList.size()];
                    infoList.toArray(info);
                    setOpResult(info, isInProc);
                }
                catch(Exception E){
                   AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Exception thrown while in getAllComponentInfo()", E);
                    setOpResult(new NativeComponentInfo[0], isInProc);
                }
            }
        };
        return (NativeComponentInfo[])handleServiceRequest(op, "getAllComponentInfo", isInProc);
    }

	private List<ResolveInfo> getComponentInfoFromPackageManager() {
		PackageManager pm = getPackageManager();

		Intent i = new Intent("com.cisco.android.nchs.COMPONENT_ACTIVITY");

		final List<ResolveInfo> list = pm.queryIntentActivities(i, 0);

		return list;
	}

	private List<NativeComponentInfo> getInstalledComponentInfoList() {
		final ArrayList<NativeComponentInfo> info = new ArrayList<NativeComponentInfo>();

		for (final ComponentManifest manifest: mComponents) {
			info.add(getNativeComponentInfoForManifest(manifest));
		}

		return info;
	}

	private NativeComponentInfo getNativeComponentInfoForManifest(final ComponentManifest manifest) {
		final String label;
		if (null == (label = getLabelForPackage(manifest.getPackageName()))) {
			return new NativeComponentInfo(getBaseContext(), manifest.getPackageName(), 
					manifest.getMostRecentStatus(getResources()), manifest.getState(), manifest.getServiceStates(), manifest.getPackageName()); 
		}

		return new NativeComponentInfo(getBaseContext(), label, manifest.getMostRecentStatus(getResources()), manifest.getState(), manifest.getServiceStates(), manifest.getPackageName());
	}

	/** This will return the full list of installed components and other registered components which either have no MANIFEST file or have not been installed yet
	 * @return The full component list which contains components parsed from MANIFEST's and registered components which have no MANIFEST */
	private List<NativeComponentInfo> getFullComponentList() {
		List<NativeComponentInfo> infoList = getInstalledComponentInfoList();
		List<ResolveInfo> apps = getComponentInfoFromPackageManager();
		for (ResolveInfo r : apps) {
			if (!componentAlreadyInComponentList(r, infoList)) {
				NativeComponentInfo ni = new NativeComponentInfo(getBaseContext(), (String)r.loadLabel(getPackageManager()), getResources().getString(R.string.not_running), NCHSState.IDLE, new TreeMap<String, Boolean>(), r.activityInfo.packageName);
				infoList.add(ni);
			}
		}

		return infoList;
	}
	
	private boolean componentAlreadyInComponentList(ResolveInfo component, List<NativeComponentInfo> list) {
		for (NativeComponentInfo info : list) {
			if (component.activityInfo.packageName.equalsIgnoreCase(info.getPackageName())) {
				return true;
			}
		}
		return false;
	}

    /** Gets the overall NCHS state for a caller which owns a package managed by NCHS. 
     * 
     * @param state The caller's parcelable wrapper which receives the state 
     * @return The NCHSReturnCode enumeration value indicating success or failure. */
    private NCHSReturnCode getNCHSState(final Credentials creds, final NCHSStateParcel state, final boolean isInProc) {
        if (null == state) {
           AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "stateParcel was null, returning error");
            return NCHSReturnCode.RESULT_OPERATION_ERROR;
        }
        
        final PackageManager pm = this.getPackageManager();

        /* The caller is allowed only if one of the packages of its UID is a component managed by NCHS. */ 
        final Runnable op = new Runnable(){
            @Override
            public void run() {
                try{
                    final Object[] ret = new Object[2];
                    final String packages[] = pm.getPackagesForUid(creds.getUid()); 
                    if(null == packages){
                       AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "caller is not associated with any packages in android, denied");
                        ret[0] = NCHSReturnCode.RESULT_PERMISSION_DENIED;
                        ret[1] = null;
                        setOpResult(ret, isInProc);
                        return; 
                    }
                    
                    boolean isNCHSPackage = false;
                    for(final String packageID:packages){
                        if(isNetworkComponentInstalled(packageID)){
                            isNCHSPackage = true;
                            break;
                        }
                    }
                    
                    /* The Packages associated with the caller's set-ID is NOT in the scope of the packages we manage */
                    if(!isNCHSPackage){
                       AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "caller is not associated with any packages which NCHS manages");
                        ret[0] = NCHSReturnCode.RESULT_PERMISSION_DENIED;
                        ret[1] = null;
                        setOpResult(ret, isInProc);
                        return; 
                    }
                    
                    ret[0] = NCHSReturnCode.RESULT_OPERATION_COMPLETED;
                    ret[1] = getNCHSOverallState();
                    setOpResult(ret, isInProc);
                }
                catch(Exception E){
                    final Object ret[] = new Object[2];
                    ret[0] = NCHSReturnCode.RESULT_OPERATION_ERROR;
                    ret[1] = null;
                   AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Exception thrown while in getNCHSState()", E);
                    setOpResult(ret, isInProc);
                }
            }
        };
        
        final Object[] retArray = (Object[])handleServiceRequest(op, "getNCHSState", isInProc);
        if (null == retArray || null == retArray[0]) {
            return NCHSReturnCode.RESULT_OPERATION_ERROR;
        } else if (((NCHSReturnCode)retArray[0]) != NCHSReturnCode.RESULT_OPERATION_COMPLETED) {
            return (NCHSReturnCode)retArray[0];   
        }
        
        if(null != retArray[1]){
            state.setState((NCHSState)(retArray[1]));
        }
        
        return (NCHSReturnCode) retArray[0];
    }
    
    private NCHSReturnCode getNativeServiceState(final Credentials creds, final String packageID, final String serviceName, final NCHSNativeServiceStateParcel outState, final boolean isInProc){
        if (null == outState) {
           AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "outState was null, returning error");
            return NCHSReturnCode.RESULT_OPERATION_ERROR;
        }
        
        if(null == packageID || null == serviceName){
           AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "unexpected null packageId or serviceName");
            return NCHSReturnCode.RESULT_OPERATION_ERROR;
        }
        
        
        // TODO: Need to add a check to ensure the UID's can access the PUA's 
        final Runnable op = new Runnable(){
            @Override
            public void run() {
                final ComponentManifest manifest = getManifestForPackage(packageID);
                if(manifest == null){
                   AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Package : " + packageID + " is not an installed component");
                    setOpResult(null, isInProc);
                    return;
                }
                
                final ComponentService service = manifest.getServiceByID(serviceName);
                if(service == null){
                   AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Service: " + serviceName + " does not exist for package: " + packageID);
                    setOpResult(null, isInProc);
                    return;
                }
                final NCHSNativeServiceState state = service.getState();

                setOpResult(state, isInProc);
            }
        };
        
        final NCHSNativeServiceState result = (NCHSNativeServiceState)handleServiceRequest(op, "getNativeServiceState", isInProc);
        if(null == result){
            return NCHSReturnCode.RESULT_OPERATION_ERROR;
        }
        
        outState.setState(result);
        return NCHSReturnCode.RESULT_OPERATION_COMPLETED;
    }
	
	/**
	 * Updates the content of the state notification and schedules a debounced post of it. */
    private void updateStateNotification(final String tickerText) {
        final Resources res = this.getResources();
        final List<NativeComponentInfo> infoList = getFullComponentList();
        final String contentString;
        Intent notificationIntent = null;

        if (infoList.size() > 0) {
            if (infoList.size() == 1) {
                // only one entry in list, just display the component status
                NativeComponentInfo info = infoList.get(0);
                contentString = info.getLabel() + ": " + info.getStateString();
                notificationIntent = info.getPackageStartIntent();
            } else {
                // more than one entry in list, display a status of all components
                contentString = res.getString(R.string.overall_status_label) + getStringForState(getNCHSOverallState()) + res.getString(R.string.click_for_details);                
            }
        } else {
           contentString = res.getString(R.string.no_installed_components);
        }
        
        if (null == notificationIntent) {
            notificationIntent = new Intent(this, ComponentStatusActivity.class);
        }
        
        final PendingIntent pi = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        mStateNotification.flags = Notification.FLAG_ONGOING_EVENT;
        mStateNotification.when = System.currentTimeMillis();
        mStateNotification.icon = getNotificationResource();
        mStateNotification.tickerText = tickerText;
        if ("Unknown".equalsIgnoreCase(tickerText)) {
            AppLog.logDebugMessage(Severity.DBG_WARN, ENTITY_NAME, "Unknown state");
        }
        mStateNotification.setLatestEventInfo(this, res.getString(R.string.nchs_app_name), contentString, pi);
        if (!mHandler.hasMessages(POST_NOTIFICATION_MSG)) {
            mHandler.removeMessages(POST_NOTIFICATION_MSG);
            mHandler.sendEmptyMessageDelayed(POST_NOTIFICATION_MSG, NOTIFICATION_DEBOUNCE_TIMEOUT_MS);
        }
    }
    
    private int getNotificationResource() {
        switch (getNCHSOverallState()) {
            case ACTIVE:
                return R.drawable.notify_active;
            case IDLE:
                return R.drawable.notify_idle;
            case ATTENTION:
                return R.drawable.notify_attention;
            case ERROR:
                return R.drawable.notify_error;
            case TRANSITION:
                return R.drawable.notify_transition;
            case PAUSED:
                return R.drawable.notify_paused;
            default:
               AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unsupported Notification state, returning idle: " + getNCHSOverallState());
                return R.drawable.notify_idle;
        }
    }
    
    private NCHSState getNCHSOverallState() {
        if (mComponents.size() == 0) {
            return NCHSState.IDLE;
        }
        
        final NCHSState[] states = new NCHSState[mComponents.size()];
        for (int i = 0; i < mComponents.size(); ++i) {
            states[i] = mComponents.get(i).getState();
        }
        
        return NCHSState.getMostImportantState(states);
    }
    
    private String getStringForState(NCHSState state){
        final Resources res = this.getResources();
        switch(state){
            case ACTIVE:
                return res.getString(R.string.state_active);
            case IDLE:
                return res.getString(R.string.state_idle);
            case ATTENTION:
                return res.getString(R.string.state_attention);
            case ERROR:
                return res.getString(R.string.state_error);
            case TRANSITION:
                return res.getString(R.string.state_transition);
            default:
               AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "unsupported Notification state, returning idle: " + state);
                return res.getString(R.string.state_idle);
        }
    }

    private void shutdownIIPCServer(final IIPCServer server, String SINGLE_SOCKET_SERVER_NAME) {
        if (null == server) {
            AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "shutdownIIPCServer called with null server");
            return;
        }

        if (null == SINGLE_SOCKET_SERVER_NAME) {
            SINGLE_SOCKET_SERVER_NAME = "IPC Server";
        }

        server.shutdownServer();
        server.interrupt();

        try {
        	AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "shutting down: " + SINGLE_SOCKET_SERVER_NAME);
            server.join(SOCKET_SERVER_SHUTDOWN_MILLIS);
        }
        catch (final InterruptedException E) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Interrupted while shutting down:" + SINGLE_SOCKET_SERVER_NAME, E);
        }
    }
    
    /** Puts the server into our collection of managed IPC servers, and starts it. 
     * @param server The server that we want to Register and Start, as well as manage  */
    private void startAndManageIIPCServer(IIPCServer server, String SINGLE_SOCKET_SERVER_NAME){
    	mIPCServers.put(SINGLE_SOCKET_SERVER_NAME, server); 
    	server.start();
    }
	
	@Override 
	public void onCreate() {
	    AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onCreate()");
		super.onCreate();
		((GlobalAppHelpers)getApplication()).acquireResources(this);
		
		mCertMgr = new CertificateManager(this);
		mNotificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        final File filesDir = this.getFilesDir();
		/* This will initialize our list with all the currently installed Native Component files */
		final File[] files = filesDir.listFiles();
		ComponentManifest manifest;
		for(File f: files){
			/* Try to pop the current file name into the manifest-file locater, since if this is a package then we'll succeed */
			if(f.isDirectory() && isNetworkComponentInstalled(f.getName())){
				manifest = parseComponentManifest(f.getName(), null);
				if(null != manifest){
					this.mComponents.add(manifest); 
				}
				else{
				   AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Could not parse manifest for: " + f.getName());
				}
			}
		}
		
        this.mDevMgr = new DeviceInfoManager(this);
		this.mDevMgr.refreshSavedDeviceInfo();
        String newSeed = this.mDevMgr.GetDeviceID();
        
        final String oldSeed_R25 = this.mDevMgr.getRel25DeviceID(); 
        final String oldSeed_R24 = mDevMgr.GetRelease24DeviceID();
        
		/* Initialize management of encrypted certificates for the main service */
        this.mCertMgr.setKeystorePath(this.getFilesDir().getAbsolutePath());
        if (null == newSeed) {
            newSeed = DEFAULT_SEED;
            AppLog.logDebugMessage(Severity.DBG_WARN, ENTITY_NAME, "could not generate device-id " + 
                "as cert store access seed");
            mDevMgr.setDeviceID(newSeed);
            final SharedPreferences sharedPrefs = getSharedPreferences("DeviceInfo", MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(DEFUALT_SEED_USED, newSeed);
            editor.commit(); 
        }
        
        /* Try to move the keystore password from the older device-ID seeds to the new seed; if neither
         * applies, just set the new seed. */
        final boolean updated_R25 = mCertMgr.updatePasswordSeed(oldSeed_R25, newSeed);
        if (!updated_R25){
            final boolean updated_R24 = mCertMgr.updatePasswordSeed(oldSeed_R24, newSeed);
            if (!updated_R24) {
                mCertMgr.setPasswordSeed(newSeed);
            }
        }
        
		/* Set up the signing public certificate for later validation of installation packages */
        InputStream inStream;
		
		try{
		    inStream = this.getAssets().open(CODE_SIGNING_DER_ASSET);
            if(!mCertMgr.initializeSigningCert(inStream)){
               AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "bad code-signing asset=" + CODE_SIGNING_DER_ASSET);
            }
		}
		catch(IOException E){
		   AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "failed to open asset=" + CODE_SIGNING_DER_ASSET, E);
		}
		
		initGlobalPackageEventBroadcastReceiver();
		
		/* Services marked to run at startup are only started here, on create */
		launchRunAtStartupServices();
		
		/* Start the IPC servers and wait briefly for them to come up */
		int NUM_SERVERS = 3;
		mServicesLatch = new CountDownLatch(NUM_SERVERS);
		
		/* NCHS socket server used for accepting local commands */
		startAndManageIIPCServer(new NCHSIPCServer(this, "com.cisco.android.nchs", mIpcServerCB), "com.cisco.android.nchs");
		
		/* Network component support service local socket server */ 		
		startAndManageIIPCServer(new NCSSIPCServer("com.cisco.android.ncss", mCertMgr, mDevMgr, this, mIpcServerCB), "com.cisco.android.ncss");

		/* Local socket service used for broadcasts */
		startAndManageIIPCServer(new IPCBroadcastServerImpl(this, "com.cisco.android.ncss.broadcast", mIpcServerCB), "com.cisco.android.ncss.broadcast");
		
        try {
            final boolean finished = mServicesLatch.await(WAIT_SERVER_START_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (!finished) {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Timed out waiting for servers to start");
            }
        } catch (InterruptedException e) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected exception.", e);
        }
		
		/* The state notification is created now and updated as components change state; the service itself runs in the foreground */
		mStateNotification = new Notification();
        try {
            startForeground(NCHS_FOREGROUND_SERVICE_ID, new Notification());
        } catch (NullPointerException e) {
            /* On some devices the notification service isn't started yet, so this throws an exception. */
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
                "NullPointerException when trying to set NHCS to foreground");
        }
		updateStateNotification(null);
		
		/* iff hidden via configuration, remove the icon */
		updateConfigDisplayIcon();
		updateDisplayIcon();
		updateBootLaunch();

		AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Service started.");
	}
	
	@Override
	public void onDestroy() {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onDestroy()");

        /* Leave foreground mode and remove its notification */
        try {
            stopForeground(true);
        } catch (NullPointerException e) {
            /* On some devices the notification service isn't started yet, so this throws an exception. */
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
                "NullPointerException when trying to stop NHCS from foreground");
        }
        
        mNotificationMgr.cancel(NCHS_STATE_NOTIFICATION_ID);
        mHandler.removeMessages(POST_NOTIFICATION_MSG);
        mHandler.removeMessages(CERT_TIMEOUT_MSG);
        
        /* Stops all running native service processes */
        stopAllRunningServices();
        
        /* Shuts down all running IPC servers */
        for (final Map.Entry<String, IIPCServer> server : mIPCServers.entrySet()) {
        	shutdownIIPCServer(server.getValue(), server.getKey() + " IPC Server");
        }
        
        /* Unregister the broadcast receivers */ 
        unregisterReceiver(mGlobalPackageEventReceiver);
        unregisterReceiver(mNCHSPackageEventReceiver);
        ((GlobalAppHelpers)getApplication()).releaseResources(this);
        super.onDestroy();
        if(mShutdownInProgress){
			((GlobalAppHelpers)getApplication()).Terminate();
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		if (INetworkComponentSupportService.class.getName().equals(intent.getAction())) {
			return mNCSS;
		}
		
		return mNCHS;
	}

	@Override
	public int onStartCommand(Intent intent, int flags,
			int startId) {
		if (null != intent && null != intent.getAction()) {
		    if (ACTION_CERT_IMPORT_RESULT.equals(intent.getAction())) {
		        onCertImportFinished(intent);
		    } else {
		        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
		            "Unexpected onStartCommand action: " + intent.getAction());
            }
		}
		return START_NOT_STICKY;
	}
	
    private void onCertImportFinished(final Intent intent) {
        final Thread importThread = new Thread(new Runnable() {
            @Override
            public void run() {
                NCHSReturnCode code;
                final NCHSReturnCodeParcel retCodeParcel = intent.getParcelableExtra(EXTRA_CERT_IMPORT_RESULT_CODE);
                code = (null == retCodeParcel) ? NCHSReturnCode.RESULT_OPERATION_FAILED : retCodeParcel.getCode();
                byte[] certHash = new byte[0];
                if (NCHSReturnCode.RESULT_OPERATION_COMPLETED == code) {
                    String certAlias = intent.getStringExtra(EXTRA_CERT_IMPORT_RESULT_CERT_ALIAS);
                    certHash = mCertMgr.importCertFromSystem(certAlias);
                    if (0 == certHash.length) {
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "importCertFromSystem failed");
                        code = NCHSReturnCode.RESULT_OPERATION_FAILED;
                    }
                }
                final NCHSReturnCode finalRetCode = code;
                final byte[] finalCertHash = certHash;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (null == mImportClientCertCallback) {
                                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
                                    "No callback to receive cert import result.");
                                return;
                            }
                            mImportClientCertCallback.OnImportCompleted(new NCHSReturnCodeParcel(finalRetCode), finalCertHash);
                        } catch (RemoteException e) {
                            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
                                "OnImportCompleted failed.", e);
                        } finally {
                            mHandler.removeMessages(CERT_TIMEOUT_MSG);
                            mImportClientCertCallback = null;
                        }
                    }
                });
            }
        });
        importThread.start();
    }
	
	/* (non-Javadoc)
	 * @see com.cisco.android.nchs.IComponentPropertyManager#LoadProperties(java.lang.String)
	 */
	@SuppressWarnings("unchecked")
    @Override
	public TreeMap<String, String> LoadProperties(String packageID) {
        final File dataFile = getDataFileForPackage(packageID);
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        TreeMap<String, String> map = null;
        try {
            fis = new FileInputStream(dataFile);
            ois = new ObjectInputStream(fis);
            map = (TreeMap<String, String>) ois.readObject();
        } catch (FileNotFoundException e) {
            AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, 
                dataFile.getAbsolutePath() + " does not exist");
        } catch (ClassNotFoundException e) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
                "Failed to deserialize " + dataFile.getAbsolutePath() + 
                ". Existing connections will be overwritten", e);
        } catch (IOException ioe) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
                "Unexpected IO exception on loading properties", ioe);
        } finally {
            if (null != ois) {
                try {
                    ois.close();
                } catch (IOException ignored) { }
            }
            if (null != fis) {
                try {
                    fis.close();
                } catch (IOException ignored) { }
            }
        }
        return map;
    }

    /* (non-Javadoc)
     * @see com.cisco.android.nchs.IComponentPropertyManager#SaveProperties(java.lang.String, java.io.Serializable)
     */
	@Override
	public boolean SaveProperties(String packageID, Serializable properties) {
        boolean ok = false;
        final File dataFile = getDataFileForPackage(packageID);
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            fos = new FileOutputStream(dataFile);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(properties);
            ok = true;
        } catch (FileNotFoundException e) {
            AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, 
                dataFile.getAbsolutePath() + " does not exist");
        } catch (IOException ioe) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
                "Unexpected IO excepction on saving connection list", ioe);
        } finally {
            if (null != oos) {
                try {
                    oos.close();
                } catch (IOException ignored) { }
            }
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException ignored) { }
            }
        }
        return ok;
	}
    
    /**
     * @return True if the device has the correct permissions for NCHS to start
     *     native network components. */
    private boolean isDeviceSupported(boolean isInProc) {
    	final Runnable op = new Runnable() {
            @Override
            public void run() {
                AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "isDeviceSupported");
                setOpResult(isDeviceSupported(), isInProc);
            }
        };
        
        final Boolean ret = (Boolean)handleServiceRequest(op, "isDeviceSupported", isInProc);
        if (null == ret) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null return value from isDeviceSupported");
            return false;
        }
        return ret;
    }

    /**
     * @return True if the device has the correct permissions for NCHS to start
     *     native network components. */
    private boolean isDeviceSupported() {
        final Prerequisites.Permissions requiredPrivilege = Prerequisites.CheckPrerequisites(this);
        return (requiredPrivilege != Prerequisites.Permissions.NO_PRIVS);
    }
    
    /** Determines whether NCHS can successfully get device specific metadata.
     * @return True if the device specific metadata is available. */
    private boolean isDeviceInfoAvailable(boolean isInProc) {
        final Runnable op = new Runnable() {
            @Override
            public void run() {
                AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "isDeviceInfoAvailable");
                setOpResult(isDeviceInfoAvailable(), isInProc);
            }
        };
        
        final Boolean ret = (Boolean)handleServiceRequest(op, "isDeviceInfoAvailable", isInProc);
        if (null == ret) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null return value from isDeviceInfoAvailable");
            return false;
        }
        return ret;
    }

	
	private NCHSReturnCode importClientCertFromKeyChain(boolean isInProc, IImportClientCertCB callback) {
    	final Runnable op = new Runnable() {
            @Override
            public void run() {
                if (null != mImportClientCertCallback) {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Another import is in progress.");
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_BLOCKED, isInProc);
                    return;
                }
                
                // Importing from the system KeyChain is only supported on API 14+; check at runtime.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    final Intent intent = new Intent(NetworkComponentHostService.this, ImportCertFromSystemActivity.class);
                    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    mHandler.sendEmptyMessageDelayed(CERT_TIMEOUT_MSG, CERT_TIMEOUT_MS);
                    mImportClientCertCallback = callback;
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_COMPLETED, isInProc);
                } else {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Importing client certificates from system is only supported on API 14+.");
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_NOT_SUPPORTED, isInProc);
                }
            }
        };
        
        NCHSReturnCode ret = (NCHSReturnCode)handleServiceRequest(op, "importClientCert", isInProc);
        if (null == ret) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null in importClientCert");
            return NCHSReturnCode.RESULT_OPERATION_ERROR;
        }
        
        return ret;
    }


    /** Determines whether NCHS can successfully get device specific metadata.
     * @return True if the device specific metadata is available. */
    private boolean isDeviceInfoAvailable() {
        return (null != this.mDevMgr.GetDeviceID());
    }

    /**
     * @return True indicates that this application will launch
     *     native services with root permissions. */
    private boolean isRootLaunchRequired() {
        final Prerequisites.Permissions requiredPrivilege = Prerequisites.CheckPrerequisites(this);
        return (requiredPrivilege == Prerequisites.Permissions.HAVE_ROOT_PRIVS);
    }
    
    private boolean getBooleanPropertySummary(String propertyName, boolean defVal) {
        String packageId;
        String value;
        if (0 == mComponents.size()) {
            AppLog.logDebugMessage(Severity.DBG_WARN, ENTITY_NAME, 
                "getBooleanPropertySummary: " + propertyName + "=" + defVal + " -- no components!");
            return defVal;
        }
        for (ComponentManifest manifest : mComponents) {
            packageId = manifest.getPackageName();
            value = manifest.getProperty(propertyName);
            if (null == value) {
               AppLog.logDebugMessage(Severity.DBG_TRACE, ENTITY_NAME, "getBooleanPropertySummary: " + propertyName + "=" + defVal + " -- failed to get property for " + packageId);
                return defVal;
            }
            if (defVal && 0 != STRING_FALSE.compareToIgnoreCase(value)) {
               AppLog.logDebugMessage(Severity.DBG_TRACE, ENTITY_NAME, "getBooleanPropertySummary: " + propertyName + "=true -- string=" + value + " for " + packageId);
                return true;
            }
            if (!defVal && 0 != STRING_TRUE.compareToIgnoreCase(value)) {
               AppLog.logDebugMessage(Severity.DBG_TRACE, ENTITY_NAME, "getBooleanPropertySummary: " + propertyName + "=false -- string=" + value + " for " + packageId);
                return false;
            }
        }
       AppLog.logDebugMessage(Severity.DBG_TRACE, ENTITY_NAME, "getBooleanPropertySummary: " + propertyName + "=" + !defVal + " -- all " + mComponents.size() + " components agree");
        return (defVal ? false : true);
    }

    public static final boolean GetLaunchAtBootup(String directory) {
        final File bootfile = new File(directory + File.separator + BOOT_FILE_NAME);
        return bootfile.exists();
    }
    
    private boolean updateBootLaunch() {
        boolean updated = false;
        final boolean bootlaunch = calculateBootLaunch();
        final File bootfile = new File(this.getFilesDir() + File.separator + BOOT_FILE_NAME);
        if (!bootlaunch && bootfile.exists()) {
            updated = bootfile.delete();
        } else if (bootlaunch && !bootfile.exists()) {
            try {
                updated = bootfile.createNewFile();
            } catch (IOException e) {
               AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "updateBootLaunch: got IOException creating file: " + e.getMessage());
                updated = false;
            }
        } else {
            updated = true;
        }
        return updated;
    }

    private boolean calculateBootLaunch() {
        return getBooleanPropertySummary(NCHS_PROPERTY_KEY_BOOTLAUNCH, DEFAULT_BOOTLAUNCH);
    }
    
    // Whether to show the notification icon: either the configuration asks for it,
    // or at least one package has elected for notifications
    private boolean shouldDisplayIcon() {
        return (mDisplayNotificationConfig || (0 != mNotificationPackages.size()));
    }

    private void updateDisplayIcon() {
        if (shouldDisplayIcon()) {
            mNotificationMgr.notify(NCHS_STATE_NOTIFICATION_ID, mStateNotification);
        } else {
            mNotificationMgr.cancel(NCHS_STATE_NOTIFICATION_ID);
            mHandler.removeMessages(POST_NOTIFICATION_MSG);
        }
    }

    private NCHSReturnCode setDisplayNotifications(final Credentials creds, final String packageID, final String key, final boolean showNotifications, final boolean isInProc) {
        final Runnable displayIconCmd = new Runnable(){
            @Override
            public void run() {
                try{
                    /* Do we know about this package? */
                    if(null == packageID || packageID.equals("")){
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "PackageName was null or empty, failure"); 
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                        return;
                    }
                    
                    /* Was it installed via the API we control? */
                    if(!isNetworkComponentInstalled(packageID)){
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Package: " + packageID + " is not installed, cannot continue with uninstall");
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_FAILED, isInProc);
                        return;
                    }
                    
                    /* Did the caller actually own the package in question? */
                    if((creds.getUid() != Process.myUid()) && (!isCallerAuthorizedForPackage(creds, packageID))){
                       AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "UID: " + creds.getUid() + " is not authorized to access package: " + packageID);
                        setOpResult(NCHSReturnCode.RESULT_PERMISSION_DENIED, isInProc);
                        return;
                    }
                    
                    final String completeKey = packageID + '/' + key;
                    setOpResult(setDisplayNotifications(completeKey, showNotifications), isInProc);
                }
                catch(Exception E){
                   AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Exception thrown in getNetworkComponentProperty()", E); 
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                }
            }
        };
        
        NCHSReturnCode ret = (NCHSReturnCode)handleServiceRequest(displayIconCmd, "updateComponentState", isInProc);
        if(null == ret){
            ret = NCHSReturnCode.RESULT_OPERATION_ERROR;
        }
        return ret;
    }
    
    // maintain list of package keys which have elected for notification
    private NCHSReturnCode setDisplayNotifications(final String key, boolean showNotifications) {
        final boolean origShown = shouldDisplayIcon();
        if (showNotifications) {
            mNotificationPackages.add(key);
        } else {
            mNotificationPackages.remove(key);
        }
        if (origShown != shouldDisplayIcon()) {
            AppLog.logDebugBuildDebugMessage(Severity.DBG_TRACE, ENTITY_NAME, "setDisplayNotifications: updated '" + key + "' for a total of " + mNotificationPackages.size());
            updateDisplayIcon();
        }
        return NCHSReturnCode.RESULT_OPERATION_COMPLETED;
    }
    
    private boolean updateConfigDisplayIcon() {
        final boolean oldShown = shouldDisplayIcon();
        mDisplayNotificationConfig = calculateConfigDisplayIcon();
        if (oldShown != shouldDisplayIcon()) {
            updateDisplayIcon();
        }
        return true;
    }
    
    private final boolean calculateConfigDisplayIcon() {
        return !getBooleanPropertySummary(NCHS_PROPERTY_KEY_HIDEICON, DEFAULT_HIDEICON);  
    }

    private <T extends IInterface> NCHSReturnCode registerListener(final Credentials creds, final String packageID, 
    												final String description, final RemoteCallbackList<T> callbackList, 
    												final T listener, final boolean isInProc) {
    	NCHSReturnCode result;
        if (listener == null) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null IInterface for " + description);
            result = NCHSReturnCode.RESULT_OPERATION_ERROR;
        } else {
        	final String opName = "register " + description + " listener";
        	final Runnable opRegisterCmd = new Runnable() {
            @Override
            public void run() {
    				if(mShutdownInProgress) {
    					AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "cannot register due to pending shutdown");
            			setOpResult(NCHSReturnCode.RESULT_OPERATION_FAILED, isInProc);
                        return;
                    }
                    
                if(null == packageID || packageID.equals("")){
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "PackageName was null or empty, failure"); 
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                    return;
                }
                    
                if (!isNetworkComponentInstalled(packageID)) {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
                    		"Package: " + packageID + " is not installed, cannot continue with " + 
                    		description + " register");
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_FAILED, isInProc);
                    return;
                }
                
                if((creds.getUid() != Process.myUid()) && (!isCallerAuthorizedForPackage(creds, packageID))){
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "UID: " + creds.getUid() + " is not authorized to access package: " + packageID);
                    setOpResult(NCHSReturnCode.RESULT_PERMISSION_DENIED, isInProc);
                    return;
                }
                
                final boolean stat = callbackList.register(listener);
                if (!stat) {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "callback could not be registered");
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_FAILED, isInProc);
                    return;
                }
                
                AppLog.logDebugBuildDebugMessage(Severity.DBG_TRACE, ENTITY_NAME, "success for " + opName);
                setOpResult(NCHSReturnCode.RESULT_OPERATION_COMPLETED, isInProc);
            }
        }; 
	        result = (NCHSReturnCode)handleServiceRequest(opRegisterCmd, opName, isInProc);
	        if(null == result){
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "handleServiceRequest for " + opName + " failed");
	        	result = NCHSReturnCode.RESULT_OPERATION_ERROR;
	        }
        }
        
        return result;
    }
    
    private <T extends IInterface> NCHSReturnCode unregisterListener(final Credentials creds, final String packageID, 
												final String description, final RemoteCallbackList<T> callbackList, 
												final T listener, final boolean isInProc) {
    	NCHSReturnCode result;
    	if (listener == null) {
        	AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null IInterface for " + description);
        	result = NCHSReturnCode.RESULT_OPERATION_ERROR;
    	} else {
    		final String opName = "unregister " + description + " listener";
    		final Runnable opUnregisterCmd = new Runnable() {
    		@Override
            public void run() {
                if(mShutdownInProgress) {
    	            AppLog.logDebugMessage(Severity.DBG_WARN, ENTITY_NAME, "ignoring unregister during shutdown");
    	            setOpResult(NCHSReturnCode.RESULT_OPERATION_COMPLETED, isInProc);
    	            return;
    	        }
            
                if(null == packageID || packageID.equals("")){
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "PackageName was null or empty, failure"); 
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                    return;
                }
                
                if (!isNetworkComponentInstalled(packageID)) {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Package: " + packageID + " is not installed, cannot continue with " + description + " register");
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_FAILED, isInProc);
                    return;
                }
                
                if((creds.getUid() != Process.myUid()) && (!isCallerAuthorizedForPackage(creds, packageID))){
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "UID: " + creds.getUid() + " is not authorized to access package: " + packageID);
                    setOpResult(NCHSReturnCode.RESULT_PERMISSION_DENIED, isInProc);
                    return;
                }
                
                final boolean stat = callbackList.unregister(listener);
                if (!stat) {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "callback could not be unregistered");
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_FAILED, isInProc);
                    return;
                }
                
                AppLog.logDebugBuildDebugMessage(Severity.DBG_TRACE, ENTITY_NAME, "success for " + opName);
                setOpResult(NCHSReturnCode.RESULT_OPERATION_COMPLETED, isInProc);
            }
            };
            result = (NCHSReturnCode)handleServiceRequest(opUnregisterCmd, opName, isInProc);
            if(null == result){
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "handleServiceRequest for " + opName + " failed");
                result = NCHSReturnCode.RESULT_OPERATION_ERROR;
            }
    	}
    	
        return result;
    }
    
    private NCHSReturnCode initiateShutdown(final Credentials creds, final String packageID, final String message, final boolean isInProc) {
    	final Runnable initShutdownCmd = new Runnable() {
            @Override
            public void run() {
                try{
                    /* Do we know about this package? */
                    if(null == packageID || packageID.equals("")){
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "PackageName was null or empty, failure"); 
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                        return;
                    }
                    
                    /* Was it installed via the API we control? */
                    if(!isNetworkComponentInstalled(packageID)){
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Package: " + packageID + " is not installed, cannot continue with uninstall");
                        setOpResult(NCHSReturnCode.RESULT_OPERATION_FAILED, isInProc);
                        return;
                    }
                    
                    /* Did the caller actually own the package in question? */
                    if((creds.getUid() != Process.myUid()) && (!isCallerAuthorizedForPackage(creds, packageID))){
                       AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "UID: " + creds.getUid() + " is not authorized to access package: " + packageID);
                        setOpResult(NCHSReturnCode.RESULT_PERMISSION_DENIED, isInProc);
                        return;
                    }
                    
                    setOpResult(initiateShutdown(message), isInProc);
                }
                catch(Exception E){
                   AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Exception thrown in getNetworkComponentProperty()", E); 
                    setOpResult(NCHSReturnCode.RESULT_OPERATION_ERROR, isInProc);
                }
            }
        };
    	NCHSReturnCode ret = (NCHSReturnCode)handleServiceRequest(initShutdownCmd, "initiateShutdown", isInProc);
    	if(null == ret){
    		ret = NCHSReturnCode.RESULT_OPERATION_ERROR;
    	}
    	return ret;
    }
    
    private NCHSReturnCode initiateShutdown(String message) {
    	NCHSReturnCode result;
    	if (mShutdownInProgress) {
    	    AppLog.logDebugMessage(Severity.DBG_WARN, ENTITY_NAME, "initiateShutdown: already in progress");
    		result = NCHSReturnCode.RESULT_OPERATION_COMPLETED;
    	} else {
	    	mShutdownInProgress = true; // intentionally before stopSelf() because our local client will be running this routine on the UI thread
	    	stopSelf();
	    	try {
		    	final int n = mShutdownListenerList.beginBroadcast();
		        AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "initiateShutdown: broadcasting '" + message + "' to " + n + " listeners");
		        for(int i = 0; i < n; i++) {
			    	try {       		
			            mShutdownListenerList.getBroadcastItem(i).NCHSShutdownCB(message);
			    	}
		            catch (final RemoteException e) {
		                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "RemoteException occurred when attempting to deliver NCHSShutdownCB");
			        }
		            catch (final Exception e) {
		                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Exception occurred when attempting to deliver NCHSShutdownCB");
			        }
		        }
		        mShutdownListenerList.finishBroadcast();
	    	}
	        catch (final Exception e ) {
	            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "unexpected exception thrown why trying to Broadcast NCHSShutdownCB", e);		            
	        }
	        result = NCHSReturnCode.RESULT_OPERATION_COMPLETED;
    	}
    	
        return result;
    }
    
	@Override
	public boolean onUnbind(Intent intent) {
		if (!mShutdownInProgress) { // if shutdown wasn't initiated by the client
		    AppLog.logDebugMessage(Severity.DBG_TRACE, ENTITY_NAME, "onUnbind: last client unbound");
		} else {
		    AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "onUnbind: last client unbound -- completing shutdown");
			stopSelf();
		}
		return true; // allow rebinding
	}
}
