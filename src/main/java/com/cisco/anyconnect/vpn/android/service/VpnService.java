/*
 * Runs the VPN client as an Android service that sits between a native VPN API, reached through
 * ApiService, and UI clients that bind to it through the IVpnService binder stub. Every stub
 * method and every native callback locks on the service instance, so that one monitor guards all
 * shared fields. Startup runs onCreate, then a dependency check, then either attach() or a native
 * component install whose InstallEndCB attaches. Native events such as StateCB, UserPromptCB,
 * NoticeCB and StatsCB update the StateManager and fan out to RemoteCallbackLists and sticky
 * broadcasts. Connect requests, prompts and active-connection changes that cannot run yet are
 * cached in fields and replayed later, when a DISCONNECTED state arrives or a prompt handler
 * registers.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.widget.Toast;

import com.cisco.android.nchs.io.FileUtils;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.process.ACAndroidEnv;
import com.cisco.anyconnect.vpn.android.service.ApiService.InitializationException;
import com.cisco.anyconnect.vpn.android.service.DependencyManager.DependencyResult;
import com.cisco.anyconnect.vpn.android.service.helpers.IInstallNativeComponentsCB;
import com.cisco.anyconnect.vpn.android.service.helpers.NativeComponentInstaller;
import com.cisco.anyconnect.vpn.android.service.helpers.NativeComponentInstaller.ReturnCode;
import com.cisco.anyconnect.vpn.android.ui.Globals;
import com.cisco.anyconnect.vpn.android.ui.helpers.ConstrainedLinkedList;
import com.cisco.anyconnect.vpn.android.ui.helpers.GlobalAppHelpers;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.AppLog.Severity;
import com.cisco.anyconnect.vpn.android.util.NchsUtils;
import com.cisco.anyconnect.vpn.android.util.SystemPropertyUtil;
import com.cisco.anyconnect.vpn.jni.ACLogEntry;
import com.cisco.anyconnect.vpn.jni.CertAuthMode;
import com.cisco.anyconnect.vpn.jni.ConnectPromptInfo;
import com.cisco.anyconnect.vpn.jni.HostEntry;
import com.cisco.anyconnect.vpn.jni.IACImporter;
import com.cisco.anyconnect.vpn.jni.IACLogger;
import com.cisco.anyconnect.vpn.jni.IVpnApiCB;
import com.cisco.anyconnect.vpn.jni.JniHashMap;
import com.cisco.anyconnect.vpn.jni.ManagedCertInfo;
import com.cisco.anyconnect.vpn.jni.MessageType;
import com.cisco.anyconnect.vpn.jni.OperatingMode;
import com.cisco.anyconnect.vpn.jni.RouteInfo;
import com.cisco.anyconnect.vpn.jni.VPNState;
import com.cisco.anyconnect.vpn.jni.VPNStats;
import com.cisco.anyconnect.vpn.jni.WMHint;
import com.cisco.anyconnect.vpn.jni.WMHintReason;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Besides being the Service, this class implements the native API callback, the prompt handler
 * manager callback, the installer callback, the importer callback and the connection list
 * callback. Inbound events from all of these land as synchronized methods on this one object.
 */
public class VpnService extends Service implements IVpnApiCB, PromptHandlerManager.IPromptHandlerManagerCB,
	IInstallNativeComponentsCB, IACImporter.IACImporterCB, VpnConnectionListImpl.IVpnConnectionListCB
{
	private static final String ENTITY_NAME = "VpnService";
	
	/**
	 * connectToActive increments its retry counter and retries while the counter is at most this
	 * value. Starting from 0, the counts 0, 1 and 2 each schedule a deferred connect and raise the
	 * counter to 3. The fourth attempt then fails, so another active system VPN is waited out for
	 * about three intervals of 500 ms.
	 */
	private static final int MAX_CONNECTED_STATUS_RETRIES = 2;
    private static final int CONNECTED_STATUS_INTERVAL_MILLIS = 500;	
	/**
	 * Reported to clients by GetVpnServiceVersion so that they can tell which stub methods exist.
	 */
	private static final int VPN_SERVICE_AIDL_VERSION = 2;
	/**
	 * Name of the localization archive, used both as the asset to copy and as the target file in
	 * the app's files directory.
	 */
	private static final String L10N_FILE_NAME = "l10n.zip";
    /**
     * Delay between initiateShutdown and the MESSAGE_TERMINATE handler. If the service is still
     * alive when the message fires, it assumes the exit failed and recovers.
     */
    private static final long TERMINATE_EXPIRATION_MS = 5000;
    /**
     * Upper bound on the distinct toast texts remembered by mLastToastTimes for duplicate
     * suppression.
     */
    private static final int TOAST_CACHE_SIZE = 10;
    /**
     * A toast with the same text is suppressed unless more than this many milliseconds have passed
     * since it was last shown.
     */
    private static final long BLOCK_DISPLAY_SAME_TOAST_MILLISECONDS = 3000;
    /**
     * Capacity of mRecentNotices, the notice history returned by GetAppMessages.
     */
    private static final int NOTICE_CACHE_SIZE = 50;
    /**
     * What codes for mHandler; the two must differ because handleMessage switches on them and
     * onDestroy removes each by code.
     */
    private static final int MSG_DEFERRED_CONNECT = 215;
    private static final int MESSAGE_TERMINATE = 216;
    private static final String ACTION_RESUME_PROMPT = "com.cisco.anyconnect.vpn.android.service.ACTION_RESUME_PROMPT";
    /**
     * Profile file name passed to the native API for reading, deleting and checking the current
     * profile.
     */
    private static final String PROFILE_FILE_NAME = "profile.xml";
    
    /**
     * Static, so the toast history outlives a single service instance. This LinkedHashMap keeps
     * insertion order, and re-putting an existing key does not move it, so eviction drops the text
     * that was first inserted, not the one least recently shown.
     */
    private static final HashMap<CharSequence, Long> mLastToastTimes = new LinkedHashMap<CharSequence, Long>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<CharSequence, Long> eldest) {
           // Evicts once an insert pushes the size past 10, which keeps at most 10 entries after
           // each put.
           return size() > TOAST_CACHE_SIZE;
        }
     };
	
    /**
     * Created in onCreate. It reports back through InstallStartCB and InstallEndCB, and onDestroy
     * cancels any install still in progress.
     */
    private NativeComponentInstaller mNativeInstaller;
	/**
	 * Obtained from the API only after a successful Attach. VpnLoggerImpl checks it for null
	 * before use.
	 */
	private IACLogger mACLogger;
	/**
	 * Null until attach() creates it. destroyApiService sets it back to null, so the next attach()
	 * builds a fresh one.
	 */
	private ApiService mApiService;
	/**
	 * True only between a successful Attach and either AgentDetachedCB or a forced API re-create.
	 * onStartCommand caches connect requests while it is false.
	 */
	private boolean mIsAttached;
	/**
	 * Holds the current VPN and connect-progress state, and is read by connect, disconnect and
	 * StateCB to choose their branches.
	 */
	private StateManager mStateMgr;
	
	/**
	 * All listener lists are created in onCreate and stay null before it runs. Each broadcast loop
	 * brackets itself with beginBroadcast and finishBroadcast.
	 */
	private RemoteCallbackList<IConnectionListener> mConnectionListenerList;
	private RemoteCallbackList<IStatsListener> mStatsListenerList;
	private RemoteCallbackList<IInfoListener> mInfoListenerList;
	private RemoteCallbackList<ILogUpdateListener> mLogListenerList;
	private RemoteCallbackList<ICertificateListener> mCertListenerList;
	private RemoteCallbackList<IServiceStateListener> mServiceStateListenerList;
	private RemoteCallbackList<IImportListener> mImportListener;
	
	/**
	 * Bounded history of notices. GetAppMessages returns this same list object rather than a copy.
	 */
	private ConstrainedLinkedList<NoticeInfo> mRecentNotices;
    
	// persisted list of all VPN connections
	private VpnConnectionListImpl mConnections = new VpnConnectionListImpl(this);
	// store a local copy of the cert list
    private VpnCertificateListImpl mCertList;
    /**
     * Tracks whether a PKCS12 import is running. While one is, connect() refuses to start and
     * prompts are flagged to the state manager.
     */
    private final CertImporter mCertImporter = new CertImporter();
    
    /** Pending prompt, held until a prompt handler is available to show it */
    private Runnable mCurrentPrompt;
    /**
     * Passing this service as the callback means handler changes arrive in
     * onActivePromptHandlerChange, which re-runs any held prompt.
     */
    private final PromptHandlerManager mPromptHandlerMgr = new PromptHandlerManager(this);
    /**
     * Binder-facing view of mConnections that is handed to clients and connection listeners. It
     * also owns persisting and loading the list.
     */
    private final VpnConnectionListHandler mConnList = new VpnConnectionListHandler();
    private final VpnLoggerImpl mVpnLogger = new VpnLoggerImpl();
    
    /**
     * Name of a connection to connect to once the current connection is
     * disconnected or once the service has attached.
     */
    private String mPendingConnectName;
    /** 
     * Connection which should be SetActive()'d once the current connection
     * is disconnected. 
     */
    private VpnConnection mPendingSetActiveOnDisconnect;
    
    /** 
     * A flag which indicates that the user performed a connect
     * using the widget UI instead of a full activity. 
     * Error notices are then shown by launching the connection
     * activity instead of only being broadcast.
     */
    private boolean mIsWidgetInitiatedConnect;
    
    /**
     * The last stats, with protocol info carried over from the previous sample when missing. It is
     * read by isSplitInclude and returned by GetLastStats.
     */
    private VPNStatsParcel mLastStats;
    
    /* map used to store user-prefill specified in ConnectWithPrefill() API */
    private JniHashMap mPendingCredentials;
    /**
     * Guards the hand-off of prefill credentials. connectToActive reads and clears them under this
     * lock, so one prefill map feeds at most one Connect call.
     */
    private Object mPendingCredentialsLock = new Object();
    
    /** set when the active connection is removed while not disconnected;
     *  the active connection is then cleared once disconnected.
     */
    private boolean mClearActiveOnDisconnect = false;
    
    /**
     * Performs the startup and re-attach dependency checks. Deferred results come back through
     * mDependencyMgrCB.
     */
    private DependencyManager mDependencyMgr;
    
    /** Set to non-null when a shutdown is initiated */
    private String mShutDownMsg;
    
    /**
     * Set by the first StateCB after an attach and cleared by AgentDetachedCB. connect() starts a
     * connection immediately only when this is true and the state is DISCONNECTED; otherwise it
     * queues the name.
     */
    private boolean mFirstStateCBReceived;
    
    /**
     * Counts deferred connect attempts made while another system VPN reports up. It is reset when
     * a connect proceeds or when the retries give up.
     */
    private int mConnectedPropertyRetryCount = 0;
    
    private boolean mIsFirstStartCommand = true;
	
	/**
	 * Set by the terminate handler so that the next attach() destroys and rebuilds the ApiService
	 * before attaching again.
	 */
	private boolean mForceCreateApi = false;
	/**
	 * Registered for configuration changes in onCreate and unregistered in onDestroy. Each change
	 * posts a delayed widget update.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			/*
			 * On a configuration change, we need to inform the Widget because some
			 * widgets are dependent on configuration.
			 */
			Runnable updateWidget = new Runnable() {
				@Override
				public void run() {
					// The runnable runs on the handler thread, so it takes the service lock
					// itself, as every other entry point does.
					synchronized (VpnService.this) {
						Intent i = new Intent("com.cisco.anyconnect.vpn.android.UPDATE_WIDGET_CONFIG_CHANGED");
    	            
						VpnService.this.sendBroadcast(i);
					}
				}
			};
            
			// Waits 1.5 s after the configuration change before telling widgets.
			mHandler.postDelayed(updateWidget, 1500);
		}
	};
	
	/**
	 * The dependency result may arrive on another thread. Re-posting it to mHandler and locking
	 * keeps handleDependencyCheckResult on the same thread and monitor as the other callbacks.
	 */
	private DependencyManager.IDependencyManagerCB mDependencyMgrCB = 
			new DependencyManager.IDependencyManagerCB()
	{
		@Override
		public void deferredResultCB(final DependencyResult result) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					synchronized (VpnService.this) {
						handleDependencyCheckResult(result);
					}
				}
			});
		}
	};
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the service.
	 * Delayed connects and the shutdown watchdog therefore run there, under the service lock.
	 */
	private final Handler mHandler = new Handler() {

		@Override
        public void handleMessage(Message m) {
			synchronized (VpnService.this) {
				switch (m.what) {
				case MSG_DEFERRED_CONNECT:
					// Replays a connect deferred by connectToActive, using the widget flag saved
					// when it was deferred.
					connectToActive(mIsWidgetInitiatedConnect);
					break;
				// Reached only if the service is still running TERMINATE_EXPIRATION_MS after
				// initiateShutdown. It asks the user to stop the app from settings, then forces a
				// new API instance and reruns the dependency check. Finally it clears the shutdown
				// message so that requests are accepted again.
				case MESSAGE_TERMINATE:
					AppLog.logDebugMessage(Severity.DBG_WARN, ENTITY_NAME, 
							"AnyConnect failed to exit.");
					showExitFromSettingsMsg();

					mForceCreateApi = true; 
					DependencyResult r = mDependencyMgr.CheckDependencies(false);
					handleDependencyCheckResult(r);

					mShutDownMsg = null;
					break;
				default:
					AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
							"Unexpected message type received in VpnServer handler!");
					break;
				}
			}
		}
		
	};
	
	private void toastShutdownMsg() {
	    if (mShutDownMsg != null) {
	        doToast(mShutDownMsg);
	    }
	}
	
	/**
	 * Example: text "X" shown at t=0 is stored with that time. The same text at t=2000 is dropped,
	 * because 2000 is not more than 3000, and at t=3500 it is shown again with the stored time
	 * updated. Texts are compared with equals.
	 */
	private void doToast(CharSequence msg) {
        Long lastToastTime = mLastToastTimes.get(msg);
        if (lastToastTime == null || (System.currentTimeMillis() - 
                            lastToastTime) > BLOCK_DISPLAY_SAME_TOAST_MILLISECONDS) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            mLastToastTimes.put(msg, System.currentTimeMillis());
        }
	}
	
	private boolean isShuttingDown() {
	    return mShutDownMsg != null;
	}
	
	/**
	 * Several calls within one shutdown schedule the watchdog only once, but each call overwrites
	 * the message and rebroadcasts it. stopSelf does not end the service while clients are still
	 * bound, which is why onUnbind repeats it.
	 */
	private void initiateShutdown(String msg) {
        AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Initiating Shutdown");
        // Scheduling only when no terminate message is queued and no shutdown is under way keeps
        // the 5 s watchdog counting from the first shutdown request.
        if (!mHandler.hasMessages(MESSAGE_TERMINATE) && mShutDownMsg == null) {
            mHandler.sendEmptyMessageDelayed(MESSAGE_TERMINATE, TERMINATE_EXPIRATION_MS);
        }
        mShutDownMsg = msg;
        stopSelf();

		int count = 0;
        try {
        	// Per-listener exceptions are caught inside the loop, so finishBroadcast is always
        	// reached once beginBroadcast succeeds. If beginBroadcast itself throws, count stays 0
        	// and the user gets a toast instead.
        	count = mServiceStateListenerList.beginBroadcast();
        	
    		for (int i = 0; i < count; i++) {
    			try {
    				mServiceStateListenerList.getBroadcastItem(i).ServiceShutdownCB(msg);
    			} catch (RemoteException e) {
    				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
    						"RemoteException occurred when attempting to deliver " +
    						"ServiceShutdownCB");
    				// ignore
    			} catch (Exception e) {
    				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
    						"Exception occurred when attempting to deliver " +
    						"ServiceShutdownCB");
    				// ignore
    			}
    		}
    		mServiceStateListenerList.finishBroadcast();
        } catch (Exception e) {
		    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
		    				"unexpected exception thrown why trying to " +
		    				"Broadcast ServiceShutdownCB", e);
		}	
        
        // With no shutdown listener to show the message, the text is toasted so that the user
        // still sees why the service stopped.
        if (0 == count) {
            toastShutdownMsg();
        }
	}
	
	/**
	 * Rebuilds the profile-derived connections from the API's host list and returns whatever
	 * ImportProfileConnections reports about existing connections changing. A host whose cert mode
	 * is manual but has no certificate hash selected is switched to automatic first. The chosen
	 * pending-active connection is applied only on a later DISCONNECTED StateCB.
	 */
	private boolean updateHostsFromProfile() {
	    HostEntry[] hosts = mApiService.getApi().GetHosts();
	    boolean setPendingActive = false;
        
        List<VpnConnection> importedConnections = new ArrayList<VpnConnection>();
        for (HostEntry host : hosts) {
            if (host.certHash.equals("") && CertAuthMode.Manual == host.certificateAuthMode) {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
                                       "invalid configuration: cert auth mode set to manual " +
                                       "without a cert selected. reverting to automatic");
                host.certificateAuthMode = CertAuthMode.Automatic;
            }
            
            VpnConnection newConn = new VpnConnection(host);
            // Later flagged hosts overwrite earlier ones, so the last host with activateOnImport
            // becomes the pending active connection.
            if (host.activateOnImport) {
                mPendingSetActiveOnDisconnect = newConn;
                setPendingActive = true;
            }
            
            importedConnections.add(newConn);
        }
        // If no host asked to be activated but the current active connection came from a profile,
        // the first host of the new profile takes its place. An empty profile leaves the pending
        // value unchanged.
        if (!setPendingActive && mConnections.getActiveConnection() != null 
                && ConnectionType.Profile_Imported == mConnections.getActiveConnection().GetType()) {
            if (hosts.length > 0) {
                mPendingSetActiveOnDisconnect = new VpnConnection(hosts[0]);
            } else {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "profile is empty");
            }
        }
        
        return mConnections.ImportProfileConnections(importedConnections, this);
	}
	
	/**
	 * Publishes the active connection, if one exists, and all connection names as a sticky
	 * broadcast. A widget created later therefore receives the last value at once.
	 */
	private void broadcastActiveConnection() {
	    Intent i = new Intent("com.cisco.anyconnect.vpn.android.UPDATE_ACTIVE_CONNECTION");
        
	    // The mConnList calls are direct calls on the local stub, so the declared RemoteException
	    // is only logged. The broadcast is still sent with whatever extras were added before it.
	    try {
	        String activeKey = mConnList.GetActive();
	        List<String> connlist = mConnList.GetAllNames();
	        
	        if (activeKey != null) {
	            VpnConnection activeConn = mConnList.GetConnection(activeKey);
	            if (activeConn != null) {
	                i.putExtra("ActiveConnection", (Parcelable) activeConn);
	            }
	            
	        }
	        i.putExtra("ConnList", 
	            connlist.toArray(new String[connlist.size()]));
	    } catch (RemoteException e) {
	        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "unexpected RemoteException in " +
	                "getting active connection");
	    }

	    sendStickyBroadcast(i);
	}
	
	/**
	 * connects to the specified VpnConnection. The active connection may be
	 * updated or the specified connection may be set to active prior to attempting
	 * a connection.
	 * @param conn
	 * @param isWidgetInitiated
	 * @return
	 */
	private boolean connect(VpnConnection conn, boolean isWidgetInitiated, JniHashMap prefill) {
        AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "connect() with prefill");

        synchronized (mPendingCredentialsLock)
        {
            mPendingCredentials = prefill; /* may be NULL */
        }
	    
        return connect(conn, isWidgetInitiated);
	}

	/**
	 * Returns true both when a connection was started and when it was only queued behind the
	 * current session. Callers cannot tell the two apart. It returns false for a null connection,
	 * a running cert import, or a failure to read or set the active connection.
	 */
	private boolean connect(VpnConnection conn, boolean isWidgetInitiated) {
        boolean connected = false;
        
        if (null == conn) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
            		"Unexpected NULL conn in Connect()");
        } else if (mCertImporter.IsImportInProgress()) {
        	AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
        	"Cannot initiate connection because certificate import is in progress");
        } else {
            String activeConn;
            try {
                activeConn = mConnList.GetActive();
            } catch (RemoteException e) {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
                        "Unexpected RemoteException in GetActive");
                return connected; // indicates connect() failed.
            }
            
            // Starting immediately requires both a DISCONNECTED state and at least one state
            // callback since attach. Otherwise the state manager may not yet reflect the agent.
            if (VPNState.DISCONNECTED == mStateMgr.GetState() && mFirstStateCBReceived) {
                // Skips SetActive when the requested connection is already active, so reconnecting
                // to the same name does not touch the stored list.
                if (activeConn == null || !activeConn.equals(conn.GetName())) {
                    AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, 
                    		"Making requested connection active");
                    
                    boolean stat = false;
                    try {
                        stat = mConnList.SetActive(conn.GetName());
                    } catch (RemoteException e) {
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
                                "Unexpected RemoteException on SetActive");
                    }
                    if (!stat) {
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
                        		"Failed to set active connection");
                        return connected; // indicates connect() failed.
                    }
                }
                
                connected = connectToActive(isWidgetInitiated);

            } else {
                // In any other state the name is queued. StateCB replays it on the next
                // DISCONNECTED state, or on the first state callback after an attach.
                AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, 
                        "Caching pending active connection: " + conn.GetName());
                
                // make a note of the pending connection, re-connect after previous 
                // connection is disconnected
                mPendingConnectName = conn.GetName();
                mIsWidgetInitiatedConnect = isWidgetInitiated;
                
                // Only an established or paused session is torn down here. A connection still in
                // progress is left alone, and the queued name waits for its DISCONNECTED state.
                if ((VPNState.CONNECTED == mStateMgr.GetState() || VPNState.RECONNECTING == mStateMgr.GetState()
                    || VPNState.OPENPAUSED == mStateMgr.GetState() || VPNState.PAUSING == mStateMgr.GetState())) 
                {
                    AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Disconnecting current connection");
                    disconnect();
                }
                
                // Queuing counts as success for the caller, even though the actual connect happens
                // later in StateCB.
                connected = true; //indicate connect() succeeded
            }
        }
        return connected;
	}

	/**
	 * Attempts connection to the current active connection. This method assumes
	 * there is an active connection to use.
	 * @param isWidgetInitiated
	 */
	private boolean connectToActive(boolean isWidgetInitiated) {
		try {
			String activeName = mConnList.GetActive();
			final VpnConnection activeConn = mConnList.GetConnection(activeName);
			boolean stat;
			if (null == activeConn) {
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null active connection");
				stat = false;
			} else {
				JniHashMap credentials;
				synchronized (mPendingCredentialsLock) {
					// Read and clear in one step, so a later connect does not reuse credentials
					// meant for this one.
					credentials = mPendingCredentials;
					mPendingCredentials = null;
				}

				// Example: the property reports ok on every check, so counts 0, 1 and 2 each post
				// MSG_DEFERRED_CONNECT 500 ms later. At count 3 the user is told another VPN is
				// connected, disconnect() runs, and false is returned.
				if (checkSystemVpnConnected()) {
					if (mConnectedPropertyRetryCount <= MAX_CONNECTED_STATUS_RETRIES) {
						mConnectedPropertyRetryCount += 1;
						mIsWidgetInitiatedConnect = isWidgetInitiated;
						
						mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_DEFERRED_CONNECT), 
								CONNECTED_STATUS_INTERVAL_MILLIS);
						stat = true;
					} else {
					    mConnectedPropertyRetryCount = 0;
						doToast(UITranslator.getString(R.string.connect_failed_other_vpn_connected));
						disconnect();
						stat = false;
					}
				} else {
					// Drops any still-queued deferred connect so that it cannot start a second
					// Connect after this one.
					mHandler.removeMessages(MSG_DEFERRED_CONNECT);
					mConnectedPropertyRetryCount = 0;

					// Only a successful request records the widget flag and tells the state
					// manager that a connect was requested. Credentials taken above are consumed
					// even if Connect fails.
					stat = mApiService.getApi().Connect(activeConn.GetHostEntry(), credentials);
					if (stat) {
						mIsWidgetInitiatedConnect = isWidgetInitiated;
						mStateMgr.OnConnectRequest();
					}
				}
			}
			return stat;
		} catch (RemoteException e) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "failed to get active connection", e);
			return false; // indicates failure
		}
	}
	
	/**
	 * True only when the system property equals the string "ok".
	 */
	private boolean checkSystemVpnConnected() {
		return SystemPropertyUtil.get("vpn.status").equals("ok");
	}

	/**
	 * The op is kept as the current prompt even after it runs, until a submit, response or
	 * disconnect clears it. A newly registered prompt handler therefore gets the same prompt
	 * again. The second argument to SetVpnPrompt is false while a cert import is running.
	 */
	private void handleVpnPrompt(Runnable op, String opName, String promptTitle) {
		setCurrentPrompt(op);

		mStateMgr.SetVpnPrompt(promptTitle, !mCertImporter.IsImportInProgress());

		if (null != mPromptHandlerMgr.getActivePromptHandler()) {
			op.run();
		} else if (mIsWidgetInitiatedConnect) {
			AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Launching GUI to handle prompt" + opName
					+ " for widget-initiated connection");
			startActivity(getPromptHandlerIntent());
		} else {
			AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Holding on to prompt " + opName
					+ " since no prompt handlers are available");
		}
	}
	
	/**
	 * registers/unregisters the supplied callback IInterface
	 * with the given RemoteCallbackList. Any operations that
	 * fail are logged via the provided description.
	 * @param <T>
	 * @param callbackList
	 * @param listener
	 * @param description
	 * @param isUnregister
	 * @return
	 */
	private <T extends IInterface> boolean registerListener(RemoteCallbackList<T> callbackList, 
			T listener, String description, boolean isUnregister) 
	{
		// Returns false for a null listener, for a registration attempted during shutdown, or when
		// the RemoteCallbackList refuses the change. Unregistering is still allowed during
		// shutdown, so clients can detach cleanly.
		boolean registered;
		
		if (listener == null) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null IInterface");
			registered = false;
		} else if (!isUnregister && isShuttingDown()) {
		    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
		        "cannot register because VpnService is shutting down");
		    registered = false;
		} else {
			boolean stat;
			if (isUnregister) {
				stat = callbackList.unregister(listener);
			} else {
				stat = callbackList.register(listener);
			}
			
			if (!stat) {
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "callback for " + description + 
						" could not be " + (isUnregister ? "unregistered" : "registered"));
				registered = false;
			} else {
				registered = true;
			}
		}
		
		return registered;
	}
	
	private void enableStateNotifications(boolean isEnable) {
		mStateMgr.EnableStateNotifications(isEnable);
	}
	
	/**
	 * Returns true when the native API is attached. If ApiService creation fails, shutdown is
	 * started here and false is returned; the caller then starts shutdown again, which only
	 * replaces the message. When already attached, nothing is redone.
	 */
	private boolean attach() {
	    
	    boolean attached = false;
	    
	    // A forced re-create tears down the old API and clears the attached flag, so both steps
	    // below run again.
	    if (mForceCreateApi) {
	    	AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Forcing API to be re-created.");
	    	
	    	destroyApiService();
	    	
	    	mIsAttached = false;
	    	mForceCreateApi = false;
	    	
	    }
	    
	    if (mApiService == null) {
	        try {
	            mApiService = new ApiService(mHandler, this, this);
	            
	        } catch (InitializationException e) {
	            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "ApiService Initialization failed.", e);
	            initiateShutdown(UITranslator.getString(R.string.vpn_service_shutdown_generic));
	            return attached;
	        }
	    }
	    
	    if (!mIsAttached) {
	        try {
	            // The native environment must point at the component data directory before Attach.
	            // If that setup fails, false is returned without attaching.
	            ACAndroidEnv.SetVpnApiEnv(mDependencyMgr.GetNativeComponentDataDir());
	        } catch (Exception e) {
	            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Failed to initialize environment.", e);
	            return attached;
	        }
	        
	        boolean attachOk = mApiService.getApi().Attach();
	        if (!attachOk) {
	            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "attach failed");
	        } else {
	            // The logger and the ready broadcast come only after a successful Attach, so
	            // listeners see ServiceReadyCB once the API can be used.
	            mACLogger = mApiService.getApi().GetACLogger();
	            mIsAttached = true;
	            broadcastServiceReady();
	            attached = true;
	        }
	    } else {
	        attached = true;
	    }
        return attached;
	}
	
	private boolean isLoggerAvailable() {
	    return mACLogger != null;
	}
	
	/**
	 * Tells every service-state listener that the API is attached. Listeners registering later get
	 * the same call directly in RegisterServiceStateListener.
	 */
	private void broadcastServiceReady() {
	    try {
	        int count = mServiceStateListenerList.beginBroadcast();
	        for (int i = 0; i < count; i++) {
	            try {
	                mServiceStateListenerList.getBroadcastItem(i).ServiceReadyCB();
	            } catch (RemoteException e) {
	                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "RemoteException on ServiceReadyCB");
	                // ignore exception
	            } catch (Exception e) {
	                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Exception on ServiceReadyCB");
	            }
	        }
	        mServiceStateListenerList.finishBroadcast();
	    } catch (Exception e) {
	        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
	                "unexpected exception thrown why trying to " +
	                "Broadcast ServiceReadyCB", e);
	    }
	}
	
	/**
	 * The state manager hears of the request before the API acts. If the state is already
	 * DISCONNECTED, no later StateCB will reset pending work, so it is reset here. Any held prompt
	 * is always dropped.
	 */
	private void disconnect() {
		mStateMgr.OnDisconnectRequest();
		mApiService.getApi().Disconnect();
		if (VPNState.DISCONNECTED == mStateMgr.GetState()){
			resetVpnState();
		}
		clearCurrentPrompt();
	}
	
    /**
     * Clears the held prompt before passing the answer to the API. ClearConnectingPrompt gets
     * false only for a cancelled prompt that is not a manual PKCS12 import. Submitting any prompt,
     * or cancelling an import prompt, passes true.
     */
    private void userSubmit(ConnectPromptInfo prompts) {
    
		clearCurrentPrompt();
		mStateMgr.ClearConnectingPrompt(!(prompts.isCancelled && (prompts.type != ConnectPromptInfo.ConnectPromptType.MANUAL_IMPORT_PKCS12)));
		mApiService.getApi().UserSubmit(prompts);
	}
	
	/**
	 * Drops the held prompt, the queued connect name and the pending set-active connection. It
	 * runs when a session ends or when a queued connect cannot proceed.
	 */
	private void resetVpnState()
	{
		clearCurrentPrompt();
		mPendingConnectName = null;
		mPendingSetActiveOnDisconnect = null;
	}
	
	/**
	 * A resume request with nothing held aborts the session, since the native side would otherwise
	 * wait for an answer that never comes.
	 */
	private void handleResumePrompt() {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "handleResumePrompt");
        
        if (null == mCurrentPrompt) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
            		"handleResumePrompt without any prompts to resume!");
            disconnect();
        } else {
            startActivity(getPromptHandlerIntent());
        }
	}
	
	/**
	 * Reports a finished PKCS12 import to certificate listeners. A failure for one listener is
	 * logged and the loop continues with the rest.
	 */
	private void broadcastImportPkcs12Result(final byte[] certHash, final String error) {
		
		// Broadcast to CertificateListener that pkcs12 import completed
		try {
			int count = mCertListenerList.beginBroadcast();
			for (int i = 0; i < count; i++) {
				try {
					mCertListenerList.getBroadcastItem(i).ImportPKCS12CompleteCB(certHash, error);
				} catch (RemoteException e) {
					AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
							"RemoteException on ImportPKCS12CompleteCB");
					// ignore and continue
				} catch (Exception e) {
					AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
							"Exception on ImportPKCS12CompleteCB", e);
				}
			}
			mCertListenerList.finishBroadcast();
		} catch (Exception e) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
							"unexpected exception thrown why trying to " +
							"Broadcast ImportPKCS12CompleteCB", e);
		}
	}

	/**
	 * Order matters here. The connection list is loaded before anything reads mConnections, and
	 * the listener lists exist before StateManager receives mInfoListenerList. The dependency
	 * check runs last and may attach synchronously, or return DEFERRED and finish later through
	 * mDependencyMgrCB.
	 */
	@Override
	public synchronized void onCreate() {
		super.onCreate();
		
		AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "VpnService is being created.");
		
		GlobalAppHelpers globalHelper = (GlobalAppHelpers)getApplication();
		globalHelper.acquireResources(this);
		
		mConnList.Load();
		
		mCertList = new VpnCertificateListImpl();
		mConnectionListenerList = new RemoteCallbackList<IConnectionListener>();
		mStatsListenerList = new RemoteCallbackList<IStatsListener>();
		mInfoListenerList = new RemoteCallbackList<IInfoListener>();
		mLogListenerList = new RemoteCallbackList<ILogUpdateListener>();
		mCertListenerList = new RemoteCallbackList<ICertificateListener>();
		mServiceStateListenerList = new RemoteCallbackList<IServiceStateListener>();
		mImportListener = new RemoteCallbackList<IImportListener>();
		
        mRecentNotices = new ConstrainedLinkedList<NoticeInfo>(NOTICE_CACHE_SIZE);
        
		mNativeInstaller = new NativeComponentInstaller(this, this);
		mStateMgr = new StateManager(this, mInfoListenerList);
		mDependencyMgr = new DependencyManager(this, mDependencyMgrCB);
		
		mFirstStateCBReceived = false;
		
		final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
        registerReceiver(mReceiver, intentFilter);
        
        Intent i = new Intent("com.cisco.anyconnect.vpn.android.VPN_SERVICE_START_INTENT");
        sendBroadcast(i);
        
		// The result drives attach, native install or shutdown, as decided in
		// handleDependencyCheckResult.
		DependencyResult result = mDependencyMgr.CheckDependencies(false);
		handleDependencyCheckResult(result);
	}
	
	@Override
	public synchronized void ImportL10nArchiveCB(boolean result) {
		mStateMgr.setInitializing(false);
		if (!result) {
			new File(getFilesDir(), L10N_FILE_NAME).delete();
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Import L10n Archive Failed.");
		} else {
			AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Successfully imported localization data.");
		}
		
		try {
			int count = mImportListener.beginBroadcast();
			for (int i = 0; i < count; i++) {
				try {
					mImportListener.getBroadcastItem(i).RestoreDefaultL10nDataCB(result);
				} catch (RemoteException e) {
					AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
							"RemoteException on RestoreDefaultL10nDataCB");
					// ignore and continue
				} catch (Exception e) {
					AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
							"Exception on RestoreDefaultL10nDataCB");
				}
			}
			mImportListener.finishBroadcast();
		} catch (Exception e) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
					"unexpected exception thrown when broadcasting ImportL10nArchiveCB", e);
		}
	}
	
	@Override
	public synchronized void ImportSGL10nDataCB(boolean result) {
		if (!result) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Import server l10n data failed.");
		}
		
		try {
			int count = mImportListener.beginBroadcast();
			for (int i = 0; i < count; i++) {
				try {
					mImportListener.getBroadcastItem(i).ImportServerL10nDataCB(result);
				} catch (RemoteException e) {
					AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
							"RemoteException on ImportServerL10nDataCB");
					// ignore and continue
				} catch (Exception e) {
					AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
							"Exception on ImportServerL10nDataCB");
				}
			}
			mImportListener.finishBroadcast();
		} catch (Exception e) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
					"unexpected exception thrown while broadcasting ImportSGL10nDataCB", e);
		}
	}
	
	/**
	 * Copies the bundled archive from assets into the files directory and asks the importer to
	 * load it. The result returns asynchronously in ImportL10nArchiveCB. The importer being busy
	 * gives OPERATION_IN_PROGRESS; a refused request deletes the copy and gives OPERATION_FAILED.
	 */
	private VpnServiceResult restoreDefaultL10n(boolean isInstall) {
		VpnServiceResult result;
		try {
			if (isInstall) {
				AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Installing default L10n package");
			} else {
				AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Restoring default L10n package");
			}
			if (!mApiService.getACImporter().CanImport()) {
				result = VpnServiceResult.OPERATION_IN_PROGRESS;
			} else {
				File targetFile = new File(getFilesDir(), L10N_FILE_NAME);
				FileUtils.CopyFileFromAssets(this, L10N_FILE_NAME, targetFile.toString());
				boolean stat = mApiService.getACImporter().RequestImportL10nArchive(targetFile.getAbsolutePath());
				if (!stat) {
					targetFile.delete();
				}
				result = stat ? VpnServiceResult.SUCCESS : VpnServiceResult.OPERATION_FAILED;
			}
		} catch (IOException e) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected IOException", e);
			result = VpnServiceResult.OPERATION_FAILED;
		}
		
		return result;
	}

	/**
	 * Requests a server-side language import. Busy gives OPERATION_IN_PROGRESS; otherwise the
	 * request's acceptance maps to SUCCESS or OPERATION_FAILED, and the outcome arrives later in
	 * ImportSGL10nDataCB.
	 */
	private VpnServiceResult importServerL10nData(String serverAddr, String langCode) {
		VpnServiceResult result;
		if (!mApiService.getACImporter().CanImport()) {
			result = VpnServiceResult.OPERATION_IN_PROGRESS;
		} else {
			boolean stat = mApiService.getACImporter().RequestImportSGL10nData(serverAddr, langCode);
			result = stat ? VpnServiceResult.SUCCESS : VpnServiceResult.OPERATION_FAILED;
		}
		return result;
	}
	
	/**
	 * Destroys the native API, invalidates its importer, then shuts the wrapper down. Setting the
	 * field to null makes the next attach() create a new instance.
	 */
	private void destroyApiService() {
		if (mApiService != null) {
			mApiService.getApi().Destroy();
			if (mApiService.getACImporter() != null) {
				mApiService.getACImporter().Invalidate();
			}
			
			mApiService.shutdown();
			mApiService = null;
		}
	}
	
	@Override
	public synchronized void onDestroy() {
		AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "VpnService is shutting down.");
        // Pending handler messages are removed first, so the watchdog or a deferred connect cannot
        // run against a destroyed API.
        mHandler.removeMessages(MESSAGE_TERMINATE);
        mHandler.removeMessages(MSG_DEFERRED_CONNECT);
		
		// cancel the native component install if we're in the middle of installing it
		if (null != mNativeInstaller) {
		    mNativeInstaller.cancelInstall();
		}
		
		destroyApiService();
		
		mStateMgr.shutdown();
		mDependencyMgr.Destroy();
		
		if (mACLogger != null) {
		    mACLogger.Invalidate();
		}
		
		Intent i = new Intent("com.cisco.anyconnect.vpn.android.VPN_SERVICE_SHUTDOWN_INTENT");
        sendBroadcast(i);
		
		// Matches the registerReceiver in onCreate. The application resources acquired there are
		// released just after.
		unregisterReceiver(mReceiver);
		
		GlobalAppHelpers globalHelper = (GlobalAppHelpers)getApplication();
		globalHelper.releaseResources(this);
		super.onDestroy();
	}
    
    /**
     * Always returns START_NOT_STICKY, so the system does not restart the service with a null
     * intent after killing it. Branches are checked in order: shutdown, interface-up, not yet
     * attached, resume prompt, and then widget actions.
     */
    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        
        if (intent == null || intent.getAction() == null) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "invalid params to onStartCommand");
            return START_NOT_STICKY;
        }
        
        if (mIsFirstStartCommand) {
        	AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
        		"VpnService has been started: action=" + intent.getAction());
        	mIsFirstStartCommand = false;
        }
	    
	    // Honor service status notification intent extra even when onBind() isn't re-called.
	    if (intent.getBooleanExtra("com.cisco.anyconnect.vpn.android.VPN_SERVICE_KEY_DISABLE_NOTIFICATIONS", false)) {
	    	mStateMgr.EnableStateNotifications(false);
	    }
        
        // During shutdown every command is ignored, and the shutdown reason is toasted instead.
        if (isShuttingDown()) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
                "not handling start command because VpnService is shutting down");
            toastShutdownMsg();
        } else if (intent.getAction().equals("com.cisco.anyconnect.vpn.android.service.MMS_INTERFACE_UP") ||
                   intent.getAction().equals("com.cisco.anyconnect.vpn.android.service.HIPRI_INTERFACE_UP")) {
            // Handled even before attach, because MMSInterfaceUp checks for a missing API itself.
            MMSInterfaceUp();
        } else if (!mIsAttached) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "not yet attached");
            
            // user may have attempted a connection. We will cache it so
            // that when we attach, it can be initiated.
            doToast(UITranslator.getString(R.string.connection_progress_initializing));
            
            // The connect is cached, and StateCB starts it at the first state callback after
            // attach. For a plain widget connect the cached name is the current active connection
            // and may be null.
            if (isConnectRequestIntent(intent)) {
                mPendingConnectName = getConnectionFromIntent(intent);
                mIsWidgetInitiatedConnect = true;
            }
        } else if (intent.getAction().equals(ACTION_RESUME_PROMPT)) {
            handleResumePrompt();
        } else {
            handleWidgetAction(intent);
        }
        return START_NOT_STICKY;
    }

    /**
     * Only these two widget actions count as connect requests. They are the only ones cached while
     * not attached.
     */
    private boolean isConnectRequestIntent(Intent intent) {
        return (intent.getAction().equals("com.cisco.anyconnect.vpn.android.service.ACTION_WIDGET_CONNECT") ||
           intent.getAction().equals("com.cisco.anyconnect.vpn.android.service.ACTION_WIDGET_CHANGE_ACTIVE_AND_CONNECT"));
    }

    /**
     * A plain widget connect uses the stored active connection. A change-and-connect uses the name
     * carried in the intent extra. Any other action yields null.
     */
    private String getConnectionFromIntent(Intent intent) { 
        String connectionName = null;
        if (intent.getAction().equals("com.cisco.anyconnect.vpn.android.service.ACTION_WIDGET_CONNECT")) {
            try {
                connectionName = mConnList.GetActive();
            } catch (RemoteException e) {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
                    "Unexpected remote exception on IVpnConnList.GetActive()");
            }
        } else if (intent.getAction().equals("com.cisco.anyconnect.vpn.android.service.ACTION_WIDGET_CHANGE_ACTIVE_AND_CONNECT")) {
            connectionName = intent.getStringExtra("ACTION_WIDGET_CHANGE_ACTIVE_KEY_ACTIVECONN");
        } 
        
        return connectionName;
    }

    /**
     * Dispatches widget actions once attached. Unrecognized actions are ignored.
     */
    private void handleWidgetAction(Intent intent) {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "handleWidgetAction");
        
        if (intent.getAction().equals("com.cisco.anyconnect.vpn.android.service.ACTION_WIDGET_SHOW_CONNECTIONS")) {
            startActivity(getPromptHandlerIntent());
        } else if (intent.getAction().equals("com.cisco.anyconnect.vpn.android.service.ACTION_WIDGET_CONNECT")) {
            String pendingConnection = getConnectionFromIntent(intent);
            
            if (pendingConnection == null) {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "no active conn selected");
                
                doToast(UITranslator.getString(R.string.no_vpn_connection_selected));
                startActivity(getPromptHandlerIntent());
            } else {
                // The plain widget connect calls connectToActive directly, so it skips connect()'s
                // state check, cert import check and queuing.
                boolean stat = connectToActive(true);
                if (!stat) {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
                            "Failed to connect to active");

                    doToast(UITranslator.getString(R.string.failed_to_initiate_connection));
                }
            }
        } else if (intent.getAction().equals("com.cisco.anyconnect.vpn.android.service.ACTION_WIDGET_DISCONNECT")) {
            disconnect();
        } else if (intent.getAction().equals("com.cisco.anyconnect.vpn.android.service.ACTION_WIDGET_NEW_INSTANCE")) {
            // A new widget instance gets the sticky active-connection broadcast refreshed and a
            // direct unicast of the current state.
            broadcastActiveConnection();
            mStateMgr.UnicastWidgets();
        } else if (intent.getAction().equals("com.cisco.anyconnect.vpn.android.service.ACTION_WIDGET_CHANGE_ACTIVE_AND_CONNECT")) {
            try {
                String pendingConnectionName = getConnectionFromIntent(intent);
                
                if (pendingConnectionName == null) {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
                        "no connection passed with ACTION_WIDGET_CHANGE_ACTIVE_AND_CONNECT");
                    
                    doToast(UITranslator.getString(R.string.no_vpn_connection_selected));
                    startActivity(getPromptHandlerIntent()); 
                } else {
                    VpnConnection newConn = mConnList.GetConnection(pendingConnectionName);
                    if (newConn == null) {
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
                            "could not find connection with the name passed: " + pendingConnectionName);
                        
                        doToast(UITranslator.getString(R.string.could_not_find_connection_with_name) + pendingConnectionName);
                    } else {
                        // Goes through connect(), so a running session is disconnected and this
                        // connection is queued behind it.
                        boolean stat = connect(newConn, true);
                        if (!stat) {
                            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
                                "connect() call failed");
                        
                            doToast(UITranslator.getString(R.string.failed_to_connect) + 
                                newConn.GetName());
                        }
                    }
                }
            } catch (RemoteException e) {
                doToast(UITranslator.getString(R.string.failed_to_set_active_connection));
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
                    "Unexpected remote exception on IVpnConnList.GetActive() or .SetActive");
            }
        }
    }
	
	/**
	 * Posts a warning notification only while connected, the tunnel is not split-include, and the
	 * user has not opted out. Under split-include, traffic outside the secure routes does not use
	 * the tunnel.
	 */
	private void MMSInterfaceUp() {
	    
	    if (mApiService == null || !mApiService.getApi().IsConnected()) {
	        AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "not connected- MMS notification not sent.");
	    } else if (isSplitInclude()) {
	        AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "split-tunnel - MMS notification not sent.");
	    }
        else {
            AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME,  "MMS interface came up");
    	    if (!Globals.HasUserOptedOutOfServiceImpactWarning(this)) {
    	        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    	        
                Intent notificationIntent = new Intent(
                        "com.cisco.anyconnect.vpn.android.CONNECTION_ACTIVITY_SHOW_MMS_IMPACT_WARNING");
                PendingIntent pi = PendingIntent.getActivity(this, 0, 
                            notificationIntent, 0);
        	        
                Notification notification = new Notification();
                notification.when = System.currentTimeMillis();
                notification.icon = R.drawable.mms_notify;
                notification.tickerText = UITranslator.getString(R.string.mms_notification_text);
                notification.setLatestEventInfo(this, 
                        UITranslator.getString(R.string.nchs_app_name), 
                        UITranslator.getString(R.string.mms_notification_text),
                        pi);
                // A fixed notification id means a repeated interface-up replaces the earlier
                // notification rather than stacking another one.
                notificationManager.notify(3332, notification);
    	        AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "MMS notification sent.");
    	    }
	    }
	}
	
	@Override
	public synchronized IBinder onBind(Intent intent) {
	    if (intent.getBooleanExtra("com.cisco.anyconnect.vpn.android.VPN_SERVICE_KEY_DISABLE_NOTIFICATIONS", false)) {
	    	mStateMgr.EnableStateNotifications(false);
	    }
		return mVpnServiceImpl;
	}
	
	@Override
	public synchronized boolean onUnbind(Intent intent) {
		if (isShuttingDown()) {
		    stopSelf();
		}
		
		return false;
	}
	
	@Override
	public synchronized void BannerCB(final String banner) {
		Runnable bannerOp = new Runnable() {
			
			@Override
			public void run() {
				IPromptHandler promptHandler = mPromptHandlerMgr.getActivePromptHandler();
				
				if (null == promptHandler) {
					AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "No PromptHandler to handle CertBannerCB");
					mApiService.getApi().SetBannerResponse(false);
				} else {
					try {
						promptHandler.BannerCB(banner);
					} catch (RemoteException e) {
						AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "RemoteException on BannerCB");
						mApiService.getApi().SetBannerResponse(false);
					}
				}
			}
		};
		
		handleVpnPrompt(bannerOp, "BannerCB", 
				UITranslator.getString(R.string.prompt_banner_title));
	}

	@Override
	public synchronized void CertBannerCB(final String certBannerSummary, final byte[] certDer, 
	        final String[] confirmReasons, final boolean importAllowed) 
	{
		Runnable bannerOp = new Runnable() {
			
			@Override
			public void run() {
				IPromptHandler promptHandler = mPromptHandlerMgr.getActivePromptHandler();
				
				if (null == promptHandler) {
					AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
							"No PromptHandler to handle CertBannerCB");
					mApiService.getApi().SetCertBannerResponse(false, false);
				} else {
					try {
						promptHandler.CertBannerCB(certBannerSummary, certDer, 
								confirmReasons, importAllowed);
					} catch (RemoteException e) {
						AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
								"RemoteException on CertBannerCB");
						mApiService.getApi().SetCertBannerResponse(false, false);
					}
				}
			}
		};
		
		handleVpnPrompt(bannerOp, "CertBannerCB",
				UITranslator.getString(R.string.prompt_certbanner_title));
	}
	
	/**
	 * Determines if the UID passed in represents a 
	 * Java app that is system UID or signed with same key
	 * as the VpnService.
	 * @param callingUid
	 * @return
	 */
	private boolean isCallerPriviledged(int callingUid) {
		boolean privileged = true;
		if (android.os.Process.myUid() != callingUid && android.os.Process.SYSTEM_UID != callingUid) {
			int result = getPackageManager().checkSignatures(
					android.os.Process.myUid(), callingUid);
			
			if (PackageManager.SIGNATURE_MATCH != result) {
				privileged = false;
			}
		}
		return privileged;
	}
	
	@Override
	public synchronized void UserPromptCB(ConnectPromptInfo connectPrompt) 
	{
	    if (connectPrompt.isEmpty && connectPrompt.hasAuthenticationError) {
	        // An empty prompt with an authentication error has nothing to fill out,
	        // so cancel it and report the message as an error notice instead.
	        connectPrompt.isCancelled = true;
	        userSubmit(connectPrompt);
	        NoticeCB(connectPrompt.message, MessageType.MsgType_Error);
	    }
	    else
	    {
	        handleCredentialprompt(connectPrompt);
	    }
	}
	
	@Override
	public synchronized void DeliverWebLaunchHostCB(String activeHost) 
	{
		if (VPNState.DISCONNECTED == mStateMgr.GetState() && ConnectProgressState.NoAction == mStateMgr.GetConnectProgressState()) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
					"Automatic connect detected, transitioning state...");
			
			// treat the web launch host delivery as an automatic connect request
			mStateMgr.OnConnectRequest();			
		}
	}
	
	@Override
	public synchronized void WMHintCB(WMHint hint, WMHintReason reason) 
	{
		if (hint == WMHint.QUIT) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
					"VpnService is shutting down due to unexpected WMHintCB: " + hint + 
					" reason:" + reason);
			initiateShutdown(UITranslator.getString(R.string.vpn_service_shutdown_wmhint_quit));
		} else {
			AppLog.logDebugMessage(Severity.DBG_WARN, ENTITY_NAME, 
					"WMHintCB " + hint.name() + " received but not handled");
		}
	}

	@Override
	public synchronized void ExitNoticeCB(String notice, int returnCode) {
			AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, 
					"exitNoticeCB " + notice + " ret code: " + returnCode);
			
			initiateShutdown(notice);
	}

	@Override
	public synchronized void NoticeCB(String notice, MessageType type) {
	    final NoticeInfo newNotice = new NoticeInfo(notice, type);
	    mRecentNotices.add(newNotice);
	    
	    // This branch sends no listener or sticky broadcasts; the notice reaches them only through
	    // the cache.
	    if (mIsWidgetInitiatedConnect && MessageType.MsgType_Error == type) {
	        Intent i = getDefaultPromptHandlerIntent();
	        i.putExtra("NoticeInfo", 
	            new NoticeInfo(notice, type));
	        startActivity(i);
	    } else {
	        // broadcast to info listener first
    		int count = 0;
            try {
                count = mInfoListenerList.beginBroadcast();
                
        		for (int i = 0; i < count; i++) {
        			try {
        				// Each info listener gets its own NoticeInfo, while every log listener
        				// receives the one instance that was cached.
        				mInfoListenerList.getBroadcastItem(i).NoticeCB(
        					new NoticeInfo(notice, type));
        			} catch (RemoteException e) {
        				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
        						"RemoteException occurred when attempting to deliver " +
        						"NoticeCB");
        				// ignore
        			} catch (Exception e) {
        				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
        						"Exception occurred when attempting to deliver " +
        						"NoticeCB");
        				// ignore
        			}
        		}
        		mInfoListenerList.finishBroadcast();
            } catch (Exception e) {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
                                "unexpected exception thrown why trying to " +
                                "Broadcast NoticeCB", e);
            }
	    
			// now send log listener a copy
			try {
			    int logN = mLogListenerList.beginBroadcast();
    			for (int i = 0; i < logN; i++) {
    				try {
    					mLogListenerList.getBroadcastItem(i).AppMessageCB(newNotice);
    				} catch (RemoteException e) {
    					AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
    							"RemoteException occurred when attempting to deliver " +
    							"LogUpdateCB");
    					// ignore
    				} catch (Exception e) {
    					AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
    							"Exception occurred when attempting to deliver " +
    							"LogUpdateCB");
    					// ignore
    				}
    			}
    			mLogListenerList.finishBroadcast();
    		} catch (Exception e) {
    		    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
    		    				"unexpected exception thrown why trying to " +
    		    				"Broadcast AppMessageCB", e);
    		}	
    			
    		// send a sticky broadcast as well, in case there are no interfaces currently listening
			Intent i = new Intent("NoticeInfo");
			i.putExtra("NoticeInfo", 
				new NoticeInfo(notice, type));
			sendStickyBroadcast(i);
	    }
	}

	@Override
	public synchronized void ServiceReadyCB() {
	}

	@Override
	public synchronized void StateCB(VPNState state, String stateString) {
		
		// support to detect the first state CB received after attach()
		boolean isFirstStateCBafterAttach = true;
		if (mFirstStateCBReceived) {
			isFirstStateCBafterAttach = false;
		}
		mFirstStateCBReceived = true;
		
		// ignore this rogue DISCONNECTING state when in DISCONNECTED state
		if ((VPNState.DISCONNECTED == mStateMgr.GetState() && VPNState.DISCONNECTING == state)) {
			AppLog.logDebugMessage(Severity.DBG_WARN, ENTITY_NAME,
					"Ignoring rogue DISCONNECTING state when we're already DISCONNECTED");
		} else {
			mStateMgr.UpdateState(state, stateString);
	
			// Completes a removal of the active connection that OnActiveConnectionRemoved deferred
			// while a session was up.
			if (VPNState.DISCONNECTED == state && mClearActiveOnDisconnect) {
				actuallyClearActiveConnection();
			}
			
			// check if there are pending set active request
			if (VPNState.DISCONNECTED == state && null != mPendingSetActiveOnDisconnect) {
				// Applied once. The pending value is cleared whether or not SetActive succeeds,
				// and a failure is only logged.
				if (!mConnections.SetActive(mPendingSetActiveOnDisconnect.GetName(), state, true)) {
					AppLog.logDebugBuildDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "SetActive failed:" + 
							mPendingSetActiveOnDisconnect.GetName());
				}		
				mPendingSetActiveOnDisconnect = null;	
			}
			

			// On a non-DISCONNECTED state that is not the first after attach, only CONNECTED
			// clears the queued name and the widget flag.
			if (VPNState.DISCONNECTED != state && !isFirstStateCBafterAttach) {
				if (VPNState.CONNECTED == state) {
					mPendingConnectName = null;
					mIsWidgetInitiatedConnect = false;
				}
			} else {
				// Example: connected to A, the user asks for B, so connect caches B and
				// disconnects. DISCONNECTING passes through unchanged. On DISCONNECTED, B is taken
				// here and connect(B) makes B active and connects.
				if (null != mPendingConnectName) {
					String pendingConnName = mPendingConnectName;
					mPendingConnectName = null;
					
					AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "has Connection pending to be active");
					try {
						// start trying to connect after a previous disconnect completes
						final VpnConnection pendingConn = mConnList.GetConnection(pendingConnName);
						if (null == pendingConn) {
							AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null pending connection");
							
							resetVpnState();
							// An early return here also skips the host refresh at the end of this
							// method.
							return; // connection could have been deleted
						}
						
						boolean stat = connect(pendingConn, mIsWidgetInitiatedConnect);
						if (!stat) {
							AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Could not connect");
							
							doToast(UITranslator.getString(R.string.failed_to_connect) + 
									pendingConn.GetName());
							resetVpnState();
							return;
						}
						
					} catch (RemoteException e) {
						AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
								"Unexpected remoteException when getting connection: " + pendingConnName);
						
						resetVpnState();
					}
				} else if (VPNState.DISCONNECTED == state) {
					resetVpnState();
				}
			} //VPNState.DISCONNECTED != state
			
			/*
			 * Once a connect attempt finishes, refresh the connection list from
			 * the host entries of the profile.
			 */
			if (VPNState.CONNECTING == mStateMgr.GetLastState() && (VPNState.CONNECTED == state || VPNState.DISCONNECTED == state)) {
				boolean hasExistingConnectionsChanged = updateHostsFromProfile();
				if(hasExistingConnectionsChanged) {
					// Only a change to existing connections can turn on launch-at-boot.
					modifyStartupPreferenceIfNeeded();
				}
			}
		}
	}

	/**
	 * In trusted network detection mode, launch-at-boot is turned on if it is off, and the user is
	 * told through a popup that offers a settings button. Nothing happens if it is already on or
	 * the mode is inactive.
	 */
	private void modifyStartupPreferenceIfNeeded()
	{
		if (mApiService.getApi().IsOperatingMode(OperatingMode.TrustedNetworkDetection) &&
				!NchsUtils.GetLaunchAtBootup(this))
		{
			NchsUtils.SetLaunchAtBootup(this, true);
			
			Intent popupIntent = new Intent("com.cisco.anyconnect.vpn.android.ACTION_SHOW_POPUP");
			popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			popupIntent.putExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_KEY", 
					UITranslator.getString(R.string.startup_preferenced_modified_warning));
			popupIntent.putExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_IS_ERROR_KEY", false);
			
			popupIntent.putExtra("com.cisco.anyconnect.vpn.android.POPUP_NEUTRAL_BUTTON_LABEL_KEY", 
					UITranslator.getString(R.string.settings));
			Intent neutralIntent = new Intent("com.cisco.anyconnect.vpn.android.SETTINGS_SHOW_INTENT");
			popupIntent.putExtra("com.cisco.anyconnect.vpn.android.POPUP_NEUTRAL_BUTTON_INTENT_KEY", neutralIntent);
			
			startActivity(popupIntent);
		}
	}

	@Override
	public synchronized void StatsCB(VPNStats stats) {
	    
	    // protocol info is not always included in the stats, keep the
	    // previous copy when it is missing
	    VPNStatsParcel origStats = mLastStats;
	    // Each sample is wrapped in a new parcel. The same object is stored, sent to every
	    // listener and put in the sticky broadcast.
	    mLastStats = new VPNStatsParcel(stats);
	    
	    if (null != origStats) {
	        if (!mLastStats.hasProtocolInfo()) {
	            mLastStats.protocolInfo = origStats.protocolInfo;
            }
	    }
	    
		int count = 0;
        try {
        	count = mStatsListenerList.beginBroadcast();
        	
    		for (int i = 0; i < count; i++) {
    			try {
    				mStatsListenerList.getBroadcastItem(i).StatsCB(
    					mLastStats);
    			} catch (RemoteException e) {
    				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
    						"RemoteException occurred when attempting to deliver " +
    						"StatsCB");
    				// ignore
    			} catch (Exception e) {
    				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
    						"Exception occurred when attempting to deliver " +
    						"StatsCB");
    				// ignore
    			}
    		}
    		mStatsListenerList.finishBroadcast();
        } catch (Exception e) {
		    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
		    				"unexpected exception thrown why trying to " +
		    				"Broadcast StatsCB", e);
		}	
		
		

		/* send a sticky broadcast as well, in case there are no interfaces currently listening */
		Intent i = new Intent("com.cisco.anyconnect.vpn.android.UPDATE_STATS");
        
		i.putExtra("VpnStats", 
			mLastStats);
		// Sticky, so a receiver registering later still gets the latest stats.
		sendStickyBroadcast(i);
	}

	@Override
	public synchronized void EventAvailable() {
	}
	
	@Override
	public synchronized void ClientCertificateCB(byte[][] certificateList) {
		mCertList.ClearCerts();
		
		if (null != certificateList) {
			for (int i = 0; i < certificateList.length; i++) {
				mCertList.AddCertificate(certificateList[i]);
			}
		}
		
		try {
			int count = mCertListenerList.beginBroadcast();
			for (int i = 0; i < count; i++) {
				try {
					mCertListenerList.getBroadcastItem(i).ClientCertificateCB(mCertList);
				} catch (RemoteException e) {
					AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
							"RemoteException on ClientCertificateCB");
					// ignore and continue
				} catch (Exception e) {
					AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
							"Exception on ClientCertificateCB");
				}
			}
			mCertListenerList.finishBroadcast();
		} catch (Exception e) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
							"unexpected exception thrown why trying to " +
							"Broadcast ClientCertificateCB", e);
		}
	}

	@Override
	public synchronized void AgentDetachedCB() {
		mIsAttached = false;
		// reset our local InitialCB flag
		mFirstStateCBReceived = false;
		mApiService.getApi().Detach();
		
		Intent i = new Intent("com.cisco.anyconnect.vpn.android.VPN_AGENT_DETACHED_INTENT");
        sendBroadcast(i);
        
        // re-check the native components and re-attach if they are valid
        DependencyResult r = mDependencyMgr.CheckDependencies(true);
        handleDependencyCheckResult(r);
	}

	@Override
	public synchronized void ImportPKCS12ResultCB(byte[] certHash, String error) {

		AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "ImportPKCS12ResultCB " + certHash + " " + error);	
		if (!mCertImporter.IsImportInProgress()) {
			 
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
					"ignoring ImportPKCS12 result because no import was requested");
		} else {
			mCertImporter.OnImportCompleted();	
			
			broadcastImportPkcs12Result(certHash, error);
		}
	}
	
	/**
	 * Clears the active connection and resets the deferred-clear flag, so that later DISCONNECTED
	 * states do not clear again.
	 */
	private void actuallyClearActiveConnection() {
	    mConnections.ClearActiveConnection();
	    
	    // reset flag
	    mClearActiveOnDisconnect = false;
	}
	
	/**
	 * Queues the name and disconnects an established or paused session. If no session is up, the
	 * name waits for the next DISCONNECTED state, or the first state callback after attach, before
	 * it connects.
	 */
	private void switchActiveConnection(String connName) {
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "opSwitchActive");
		
		// start trying to connect after a previous disconnect completes
		mPendingConnectName = connName;
		
		if (VPNState.CONNECTED == mStateMgr.GetState() || VPNState.RECONNECTING == mStateMgr.GetState()
			|| VPNState.OPENPAUSED == mStateMgr.GetState() || VPNState.PAUSING == mStateMgr.GetState()) 
		{
			disconnect();
		}
	}
	
	/**
	 * The flags let a service, which has no activity task, start the connection UI, and reuse a
	 * running instance of it.
	 */
	private Intent getDefaultPromptHandlerIntent() {
        Intent intent = new Intent("com.cisco.anyconnect.vpn.android.CONNECTION_ACTIVITY_SHOW_INTENT");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        
        return intent;
	}
	
	/**
	 * Returns a launch intent for the active prompt handler. If one can't be 
	 * retrieved, this simply launches the ConnectionActivity.
	 * @return
	 */
	private Intent getPromptHandlerIntent() {
		Intent defaultPromptHandlerIntent;
		try {
            if (mIsWidgetInitiatedConnect) {
                defaultPromptHandlerIntent = getDefaultPromptHandlerIntent();
            } else {
                
    			IPromptHandler promptHandler = mPromptHandlerMgr.getActivePromptHandler();
    			if (null == promptHandler) {
    				defaultPromptHandlerIntent = getDefaultPromptHandlerIntent();
    			} else {
    				defaultPromptHandlerIntent = promptHandler.GetStartIntent();
    				
    				
    				if (null == defaultPromptHandlerIntent) {
    					defaultPromptHandlerIntent = getDefaultPromptHandlerIntent();
    				}
    			}
            }
		} catch (RemoteException e) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
				"Unexpected RemoteException in getPromptHandlerIntent. Reverting to default prompt handler", e);
			defaultPromptHandlerIntent = getDefaultPromptHandlerIntent();
		}

		return defaultPromptHandlerIntent;
	}
	
	/**
	 * Checks are ordered: an import already running gives CERT_IMPORT_IN_PROGRESS, then the VPN
	 * state must allow an import, then the importer must accept the start. Completion later
	 * arrives through ImportPKCS12ResultCB.
	 */
	private VpnServiceResult requestImportPKCS12(byte[] pkcs12Blob, boolean syncCall, String password)
	{
		VpnServiceResult result;
		boolean stat = mCertImporter.IsImportInProgress();
		if (stat) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
					"requestImportPKCS12 failed: import already in progress");
			result = VpnServiceResult.CERT_IMPORT_IN_PROGRESS;
		} else if (!mCertImporter.CanImport(mStateMgr.GetState(), mStateMgr.GetConnectProgressState())) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
					"requestImportPKCS12 failed: not in disconnected state");
			result = VpnServiceResult.CERT_IMPORT_INVALID_STATE;
		} else if (!mCertImporter.StartImportPKCS12(mApiService.getApi(), pkcs12Blob, syncCall, password)) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
					"requestImportPKCS12 failed: operation failed");
			
			result = VpnServiceResult.OPERATION_FAILED;
		} else {
			result = VpnServiceResult.SUCCESS;
		}
		
		return result;
	}
	
	
    /**
     * Unlike the banner prompts, a credential prompt that finds no handler, or fails remotely,
     * disconnects instead of answering the native side. The prompt's own message, when present,
     * becomes the title given to the state manager.
     */
    private void handleCredentialprompt(final ConnectPromptInfo connectPrompt) {
        Runnable userPromptOp = new Runnable() {
            @Override
            public void run() {
                try {
                    IPromptHandler promptHandler = mPromptHandlerMgr.getActivePromptHandler();
                    if (null == promptHandler) {
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
                                        "No active prompt handler to handle UserPromptCB");
                        disconnect();
                    } else {
                        promptHandler.UserPromptCB(new ConnectPromptInfoParcel(connectPrompt));
                    }
                } catch (RemoteException e) {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "RemoteException on UserPromptCB");
                    disconnect();
                }  
            }
        };
        
        handleVpnPrompt(userPromptOp, "UserPromptCB", 
                        (connectPrompt.message != null ? connectPrompt.message :
                         UITranslator.getString(R.string.prompt_userprompt_title)));
		
    }

	@Override
	public synchronized void SCEPEnrollStartCB() {
		mStateMgr.OnScepStart();
		int count = mCertListenerList.beginBroadcast();
		for (int i = 0; i < count; i++) {
			try {
				mCertListenerList.getBroadcastItem(i).SCEPEnrollStartCB();
			} catch (RemoteException e) {
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
						"RemoteException on SCEPEnrollStartCB");
				// ignore and continue
			} catch (Exception e) {
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
						"Exception on SCEPEnrollStartCB");
			}
		}
		mCertListenerList.finishBroadcast();
	}

	@Override
	public synchronized void SCEPEnrollExitCB() {
		// Mirrors SCEPEnrollStartCB, marking enrollment finished in the state manager before
		// notifying certificate listeners.
		mStateMgr.OnScepFinish();
		int count = mCertListenerList.beginBroadcast();
		for (int i = 0; i < count; i++) {
			try {
				mCertListenerList.getBroadcastItem(i).SCEPEnrollExitCB();
			} catch (RemoteException e) {
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
						"RemoteException on SCEPEnrollExitCB");
				// ignore and continue
			} catch (Exception e) {
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
						"Exception on SCEPEnrollExitCB");
			}
		}
		mCertListenerList.finishBroadcast();
	}
	
	/**
	 * SATISFACTORY attaches and shuts down if that fails. NATIVE_INSTALL_NEEDED and DEFERRED leave
	 * the service initializing until a later callback decides. Every other result clears
	 * initializing and shuts down with a message matching the cause.
	 */
	private void handleDependencyCheckResult(DependencyResult result) {
		switch(result) {
		case SATISFACTORY:
			boolean stat = attach();
			mStateMgr.setInitializing(false);
			if (!stat) {
				AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, 
						"Shutting down because attach failed.");
				initiateShutdown(UITranslator.getString(R.string.vpn_service_shutdown_generic));
			}
			break;
		case DEVICE_NOT_SUPPORTED:
		    mStateMgr.setInitializing(false);
		    
		    // The not-rooted message is used only when this package's name equals the one given;
		    // any other package gets the unsupported-device message.
		    if ("com.cisco.anyconnect.vpn.android.rooted".equals(getPackageName())) {
                AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, 
                        "Shutting down because dependency check detected un-rooted device with rooted package");
                initiateShutdown(UITranslator.getString(R.string.device_not_rooted));
		    } else {
		        AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, 
		                "Shutting down because dependency check detected unsupported device");
		        initiateShutdown(UITranslator.getString(R.string.device_not_supported));
		    }
		    break;	
		case NATIVE_INSTALL_NEEDED:
			AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "installing native components");
			mStateMgr.setInitializing(true);
			mNativeInstaller.InstallNativeComponents();
			break;
		case DEFERRED:
			mStateMgr.setInitializing(true);
			break;
		case TIMED_OUT:
		    AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, 
		        "Shutting down because dependency check timed out.");
		    mStateMgr.setInitializing(false);
		    initiateShutdown(UITranslator.getString(R.string.dependency_check_timed_out));
		    break;
		default:
			AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, 
					"Shutting down because dependency check failed.");
			mStateMgr.setInitializing(false);
			initiateShutdown(UITranslator.getString(R.string.vpn_service_shutdown_generic));
			break;
		}
	}
	
	/**
	 * callback for when the active prompt handler changes, so that any
	 * pending prompts can be dispatched.
	 */
	@Override
	public synchronized void onActivePromptHandlerChange() {
		// The state manager is updated first. A held prompt is re-run only when a handler is now
		// active, and it stays held when the last handler leaves.
		mStateMgr.OnPromptHandlerChange();
		if (null != mPromptHandlerMgr.getActivePromptHandler()) {
			dispatchPendingPrompt();
		}
	}
	
	private void setCurrentPrompt(Runnable r)
	{
		mCurrentPrompt = r;
	}
	
	private void clearCurrentPrompt()
	{
		mCurrentPrompt = null;
	}
	
	/**
	 * The held runnable is not cleared after running, so each later handler change delivers it
	 * again.
	 */
	private void dispatchPendingPrompt() {
		if (null != mCurrentPrompt) {
			mCurrentPrompt.run();
		}
	}
	
    private boolean isSplitInclude()
    {
    	boolean b = false;
    	
    	VPNStatsParcel st = mLastStats;
        if (null != st) 
        {
            if (null != st.secureRoutes) 
            {
                b = true;
            	for (RouteInfo ri : st.secureRoutes) 
                {
            		if ((ri.network).equals("0.0.0.0") && (ri.subnet).equals("0.0.0.0")) {
            			b = false;
            			break;
            		}
                }
            }
        }
        
        return b;
    }
	
	/** Start of IInstallNativeComponentsCB **/
	
	@Override
	public synchronized void InstallStartCB(String message) {
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "InstallStartCB: " + message);
	}

	@Override
	public synchronized void InstallEndCB(ReturnCode result) {
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "InstallEndCB: " + result.name());
		
		String usrMsg = null;
		
		switch (result) {
		case SUCCESS:
		        mDependencyMgr.setNativeComponentDataDir();
    			boolean stat = attach();
    			if (!stat) {
    				mStateMgr.setInitializing(false);
    				AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME,
    				    "Shutting down because attach failed.");
    				usrMsg = UITranslator.getString(R.string.vpn_service_shutdown_generic);
    				initiateShutdown(usrMsg);
    			} else {
    				VpnServiceResult r = restoreDefaultL10n(true);
    				if (VpnServiceResult.SUCCESS != r) {
    					mStateMgr.setInitializing(false);
    					AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
    						"Failed to request default localization install: " + r);

    					initiateShutdown(UITranslator.getString(R.string.vpn_service_shutdown_generic));
    				}
    			}
			// This return skips the shared shutdown code below. Shutdown happens here only if
			// attach or the l10n request failed.
			return; // special return just for success case. no other messages needed.
		case DEVICE_NOT_SUPPORTED:
			usrMsg = UITranslator.getString(R.string.device_not_supported);
			break;
		case DEVICE_INFO_NOT_AVAILABLE:
			usrMsg = UITranslator.getString(R.string.device_info_not_available);
			break;
		case ERROR_TIMED_OUT:
			usrMsg = UITranslator.getString(R.string.dependency_check_timed_out);
			break;
        case ERROR_ACCESS_DATA:
            // The clear-app-data popup carries the user message, so the shutdown message is left
            // empty.
            usrMsg = "";
            showClearAppDataMsg();
            break;
		default:
			usrMsg = UITranslator.getString(R.string.vpn_service_shutdown_generic);
		}
			
		AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, 
			"shutting down due to install error code: " + result.name());
		
		mStateMgr.setInitializing(false);
		initiateShutdown(usrMsg);
	}
	
	/** end of IInstallNativeComponentsCB **/	

	/**
	 * START---- IVpnService.Stub Impl
	 */
	
	// now define all of the exposed service wrapper functions. For the most
	// part we simply act as a delegate layer for the API object.
	private final IVpnService.Stub mVpnServiceImpl = new IVpnService.Stub() {
		
		@Override
		public boolean RegisterServiceStateListener(IServiceStateListener cb) {
			synchronized (VpnService.this) {
				boolean registerResult = registerListener(mServiceStateListenerList, cb, "shutdown", false);
				if (!registerResult) {
					if (VpnService.this.isShuttingDown()) {
						try {
							cb.ServiceShutdownCB(mShutDownMsg);
						} catch (RemoteException e) {
							AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "ServiceShutdownCB failed.", e);
						}
					}
				}
				
				if (registerResult && mIsAttached) {
				    try {
				        cb.ServiceReadyCB();
				    } catch (RemoteException e) {
				        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
				            "RemoteException when trying to call ServiceReadyCB", e);
				    }
				}
				
				return registerResult;
			}
		}

		@Override
		public boolean UnregisterServiceStateListener(IServiceStateListener cb) {
			synchronized (VpnService.this) {
				return registerListener(mServiceStateListenerList, cb, "shutdown", true);
			}
		}
		
		@Override
		public boolean RegisterStatsListener(IStatsListener cb) {
			synchronized (VpnService.this) {
				return VpnService.this.registerListener(mStatsListenerList, cb, "statistics", false);
			}
		}

		@Override
		public boolean UnregisterStatsListener(IStatsListener cb) {
			synchronized (VpnService.this) {
				return VpnService.this.registerListener(mStatsListenerList, cb, "statistics", true);
			}
		}
		
		@Override
		public boolean RegisterLogListener(ILogUpdateListener cb) {
			synchronized (VpnService.this) {
				return VpnService.this.registerListener(mLogListenerList, cb, "logging", false);
			}
		}

		@Override
		public boolean UnregisterLogListener(ILogUpdateListener cb) {
			synchronized (VpnService.this) {
				return VpnService.this.registerListener(mLogListenerList, cb, "logging", true);
			}
		}

		@Override
		public boolean RegisterConnectionListener(IConnectionListener cb) {
			synchronized (VpnService.this) {
				return VpnService.this.registerListener(mConnectionListenerList, cb, "connection", false);
			}
		}

		@Override
		public boolean UnregisterConnectionListener(IConnectionListener cb) {
			synchronized (VpnService.this) {
				return VpnService.this.registerListener(mConnectionListenerList, cb, "connection", true);
			}
		}

		@Override
		public boolean RegisterCertificateListener(ICertificateListener cb) 
			throws RemoteException 
		{
			synchronized (VpnService.this) {
				return VpnService.this.registerListener(mCertListenerList, cb, "certificates", false);
			}
		}
		
		@Override
		public boolean UnregisterCertificateListener(ICertificateListener cb) 
			throws RemoteException 
		{
			synchronized (VpnService.this) {
				return VpnService.this.registerListener(mCertListenerList, cb, "certificates", true);
			}
		}
		
		@Override
		public boolean RegisterImportListener(IImportListener cb) 
			throws RemoteException 
		{
			synchronized (VpnService.this) {
				return VpnService.this.registerListener(mImportListener, cb, "import", false);
			}
		}
		
		@Override
		public boolean UnregisterImportListener(IImportListener cb) 
			throws RemoteException 
		{
			synchronized (VpnService.this) {
				return VpnService.this.registerListener(mImportListener, cb, "import", true);
			}
		}

		@Override
		public boolean RegisterInfoListener(IInfoListener cb) {
			synchronized (VpnService.this) {
				// The current state is sent to the caller even if registration failed, so a
				// one-time reader still learns the state.
				boolean registerResult = VpnService.this.registerListener(mInfoListenerList, cb, "info", false);
				
				// Now that the info listener has subscribed, unicast the
				// current state immediately.
				mStateMgr.UnicastClient(cb);
				return registerResult;
			}
		}

		@Override
		public boolean UnregisterInfoListener(IInfoListener cb) {
			synchronized (VpnService.this) {
				return VpnService.this.registerListener(mInfoListenerList, cb, "info", true);
			}
		}
		
		@Override
		public boolean RegisterPromptHandler(IPromptHandler cb) {
			synchronized (VpnService.this) {
				boolean stat;
				if (null == cb) {
					AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "unexpected NULL IPromptHandler");
					stat = false;
				} else {
					stat = mPromptHandlerMgr.registerPromptHandler(cb);
					if (!stat) {
						AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "prompt handler registration failed");
					}
				}
				return stat;
			}
		}

		@Override
		public boolean UnregisterPromptHandler(IPromptHandler cb) {
			synchronized (VpnService.this) {
				boolean stat;
				if (null == cb) {
					AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "unexpected NULL IPromptHandler");
					stat = false;
				} else {
					stat = mPromptHandlerMgr.unregisterPromptHandler(cb);
					if (!stat) {
						AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "prompt handler unregistration failed");
					}
				}
				return stat;
			}
		}

        @Override
        public boolean Connect(VpnConnection conn) throws RemoteException {
            synchronized (VpnService.this) {
                return connect(conn, false);
            }
        }
		
		@Override
		public boolean ConnectWithPrefill(VpnConnection conn, JniHashMapParcel prefill) {
            synchronized (VpnService.this) {
    		    AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "ConnectWithPrefill()");
    		    
        		return connect(conn, false, prefill);
            }
        }

		@Override
		public void Disconnect() throws RemoteException {
			synchronized (VpnService.this) {
				disconnect();
			}
		}

		public String GetDefaultHostname() throws RemoteException {
			synchronized (VpnService.this) {
				return mApiService.getApi().GetDefaultHostname();
			}
		}

		public List<String> GetHostnames() throws RemoteException {
			synchronized (VpnService.this) {
				return mApiService.getApi().GetHostnames();
			}
		}

		@Override
		public PreferenceInfoParcel GetPreferences() throws RemoteException {
			synchronized (VpnService.this) {
				return new PreferenceInfoParcel(mApiService.getApi().GetPreferences());
			}
		}

		@Override
		public boolean IsConnected() throws RemoteException {
			synchronized (VpnService.this) {
				return mApiService.getApi().IsConnected();
			}
		}

		public boolean IsVpnServiceAvailable() throws RemoteException {
			synchronized (VpnService.this) {
				return mApiService.getApi().IsVpnServiceAvailable();
			}
		}

		@Override
		public boolean SavePreferences(PreferenceInfoParcel prefs)
				throws RemoteException {
			synchronized (VpnService.this) {
				return mApiService.getApi().SavePreferences(prefs);
			}
		}

		@Override
		public void SetBannerResponse(boolean bAccepted) throws RemoteException {
			synchronized (VpnService.this) {
				clearCurrentPrompt();
				mStateMgr.ClearConnectingPrompt(bAccepted);
				mApiService.getApi().SetBannerResponse(bAccepted);
			}
		}

        @Override
        public void SetCertBannerResponse(boolean bContinue, boolean bImport) throws RemoteException {
            synchronized (VpnService.this) {
                if (bImport && !isCallerPriviledged(getCallingUid())) {
                    AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, 
                            "Not importing server certificate because client is not priviledged.");
                    
                    bImport = false;
                }
                
                clearCurrentPrompt();
                mStateMgr.ClearConnectingPrompt(bContinue);
                mApiService.getApi().SetCertBannerResponse(bContinue, bImport);
            }
        }
		@Override
		public void UserSubmit(ConnectPromptInfoParcel prompts)
				throws RemoteException {
			synchronized (VpnService.this) {
				userSubmit(prompts);
			}
		}

		@Override
		public void SetNewTunnelGroup(String groupName) throws RemoteException {
			synchronized (VpnService.this) {
	            if (null == groupName) {
					AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null group name");
				} else {
					mApiService.getApi().SetNewTunnelGroup(groupName);
				}
			}
		}

		@Override
		public List<NoticeInfo> GetAppMessages() throws RemoteException {
			synchronized (VpnService.this) {
				List<NoticeInfo> ret;
				if (null != mRecentNotices) {
				    ret = mRecentNotices;
				} else {
				    ret = new LinkedList<NoticeInfo>();
				}
				
				return ret;
			}
		}
		
		@Override
		public void ClearAppMessages() throws RemoteException {
            synchronized (VpnService.this) {
                if (null != mRecentNotices) {
                    mRecentNotices.clear();
                }
            }
        }

		@Override
		public IVpnConnectionList GetConnectionList() throws RemoteException {
			synchronized (VpnService.this) {
				return mConnList;
			}
		}

		@Override
		public IVpnLogger GetVpnLogger() throws RemoteException {
			synchronized (VpnService.this) {
				return mVpnLogger;
			}
		}

		@Override
		public boolean GetClientCertificates() {
			synchronized (VpnService.this) {
				return mApiService.getApi().GetClientCertificates();
			}
		}
		
		@Override
		public void EnableStateNotifications(boolean isEnable) {
			synchronized (VpnService.this) {
				VpnService.this.enableStateNotifications(isEnable);
			}
		}

		@Override
		public VPNStatsParcel GetLastStats() {
			synchronized (VpnService.this) {
				return mLastStats;
			}
		}

		@Override
		public VpnServiceResult RequestImportPKCS12(byte[] pkcs12Blob) {
			// Password-less import, started with syncCall false.
			synchronized (VpnService.this) {
				return requestImportPKCS12(pkcs12Blob, false, null);
			}
		}
		
		@Override
		public VpnServiceResult ImportPKCS12WithPassword(byte[] pkcs12Blob, String pkcs12Password) {
			synchronized (VpnService.this) {
				VpnServiceResult stat;
				if (null == pkcs12Blob || 0 == pkcs12Blob.length) {
					AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null or empty data");
					stat = VpnServiceResult.OPERATION_FAILED;
				} else {
					stat = requestImportPKCS12(pkcs12Blob, true, pkcs12Password);
				}
				return stat;
			}
		}

		@Override
		public void ShutdownService(String userMsg) {
	        synchronized (VpnService.this) {
	        	initiateShutdown(userMsg);
	        }
		}

		@Override
        public boolean DeleteCurrentProfile() {
		    synchronized (VpnService.this) {
                boolean stat;
                String profile = mApiService.getApi().GetProfileContents(PROFILE_FILE_NAME);
                
                if (null == profile || 0 == profile.length()) {
                    stat = true;
                } else {
                    stat = mApiService.getApi().DeleteProfileByName(PROFILE_FILE_NAME);
                    
                    if (stat) {
                        // this should cause connection list to be updated.
                        updateHostsFromProfile();
                    }
                }
                
                return stat;
		    }
		}

		@Override
        public String GetCurrentProfileContents() {
            synchronized (VpnService.this) {
                return mApiService.getApi().GetProfileContents(PROFILE_FILE_NAME);
            }
        }

        @Override
        public boolean ImportProfile(String profileName, String profContent) throws RemoteException {
            synchronized (VpnService.this) {
                boolean stat;
                
                if (null != profileName && null != profContent) {
                    stat = mApiService.getApi().ImportProfile(profileName, profContent);
                    
                    if (stat) {
                        // try and update host list according to the new profile
                        updateHostsFromProfile();
                    }
                } else {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "unexpected null inputs");
                    stat = false;
                }
                
                return stat;
            }
        }

        @Override
        public List<ManagedCertificate> EnumerateCertificates(int certType) throws RemoteException {
            synchronized (VpnService.this) {
                List<ManagedCertInfo> certInfoList = mApiService.getApi().EnumerateCertificates(certType);
            
                List<ManagedCertificate> resultList = new LinkedList<ManagedCertificate>();
                for (ManagedCertInfo cert : certInfoList) {
                    ManagedCertificate parcel = new ManagedCertificate(cert);
                    resultList.add(parcel);
                }
                return resultList;
            }
        }

        @Override
        public boolean DeleteCertificates(int certType, List<String> certThumbprints)
                throws RemoteException 
        {
            synchronized (VpnService.this) {
                boolean deleted;
                
                if (null == certThumbprints) {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null certificate list");
                    deleted = false;
                } else {
                    deleted = mApiService.getApi().DeleteCertificates(certType, certThumbprints);
                }
                return deleted;
            }
        }

        @Override
        public int GetVpnServiceVersion() {
            synchronized (VpnService.this) {
                return VPN_SERVICE_AIDL_VERSION;
            }
        }

        @Override
        public String GetAnyConnectVersion() {
            synchronized (VpnService.this) {
                return getString(R.string.cvc_build_ver);
            }
        }

        @Override
        public VpnServiceResult RestoreDefaultL10nData() throws RemoteException {
            synchronized (VpnService.this) {
                return restoreDefaultL10n(false);
            }
        }

        @Override
        public VpnServiceResult ImportServerL10nData(String fqdn, String language) {
            synchronized (VpnService.this) {
                VpnServiceResult result;
                if (null == fqdn || null == language) {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null input.");
                    
                    result = VpnServiceResult.OPERATION_FAILED;
                } else {
                    result = importServerL10nData(fqdn, language);
                }
                
                return result;
            }
        }

        @Override
        public boolean IsOperatingMode(OperatingModeParcel operatingMode) {
            synchronized (VpnService.this) {
                return mApiService.getApi().IsOperatingMode(operatingMode.getOperatingMode());
            }
        }

        @Override
        public List<String> GetAvailableLocales() {
            synchronized (VpnService.this) {
                return mApiService.getApi().GetAvailableLocales();
            }
        }

        @Override
        public String GetActiveLocale() {
            synchronized (VpnService.this) {
                return mApiService.getApi().GetActiveLocale();
            }
        }

        @Override
        public boolean SetFipsMode(boolean FipsMode) {
            synchronized (VpnService.this) {
                
                boolean fipsSet;
                if (!isCallerPriviledged(getCallingUid())) {
                    AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, 
                            "Not setting FIPS mode because caller is not priviledged.");
                    
                    fipsSet = false;
                } else {
                    fipsSet = mApiService.getApi().SetFipsMode(FipsMode);
                }
                
                return fipsSet;
            }
        }
	};
	/**
	 * END---- IVpnService.Stub Impl
	 */
	
	private class VpnCertificateListImpl extends IVpnCertificateList.Stub {
		/**
		 * A single instance created in onCreate, filled and cleared by ClientCertificateCB on the
		 * service thread. GetClientCerts reads it under the service lock.
		 */
		private ArrayList<VpnCertificate> mCertList;
		
		public VpnCertificateListImpl() {
			mCertList = new ArrayList<VpnCertificate>();
		}

		@Override
		public List<VpnCertificate> GetClientCerts() throws RemoteException {
			synchronized (VpnService.this) {
				return mCertList;
			}
		}
		
		void AddCertificate(byte[] certDer) {
			mCertList.add(new VpnCertificate(certDer));
		}
		
		void ClearCerts() {
			mCertList.clear();
		}
	}
	
	/**
	 * Binder-facing view of mConnections. Each call locks the service and delegates, and Persist
	 * and Load keep the list in an app-private file between service instances.
	 */
	private class VpnConnectionListHandler extends IVpnConnectionList.Stub {
        private static final String CONNECTION_LIST_FILE_OBJ = "connection_list.dat";

        /**
         * Writes the whole mConnections object with Java serialization to an app-private file,
         * overwriting the old one. OnConnectionsChanged calls it after every change; a write
         * failure is only logged, and the previous file may be lost.
         */
        void Persist() {
            AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Persisting VPN connections");
            
            FileOutputStream fos = null;
            ObjectOutputStream oos = null;
            try {
                fos = openFileOutput(CONNECTION_LIST_FILE_OBJ, Context.MODE_PRIVATE);
                oos = new ObjectOutputStream(fos);
                oos.writeObject(mConnections);
                
                AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Successfully persisted VPN connections");
            } catch (FileNotFoundException e) {
                AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, 
                    CONNECTION_LIST_FILE_OBJ + " does not exist");
            } catch (IOException e) {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
                    "Unexpected IO excepction on saving connection list", e);
            } finally {
                try {
                    if (null != oos) {
                        oos.close();
                    }
                    
                    if (null != fos) {
                        fos.close();
                    }
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        
        /**
         * Runs once from onCreate. On success the deserialized list replaces the initial one and
         * is re-bound to this service through OnDeserialize. On a missing file or read error the
         * list from the field initializer remains, and the finally block covers a null read
         * result.
         */
        void Load() {
            AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Loading VPN connections");
            
            FileInputStream fis = null;
            try {
                fis = openFileInput(CONNECTION_LIST_FILE_OBJ);
                ObjectInputStream ois = new ObjectInputStream(fis);
                mConnections = (VpnConnectionListImpl)ois.readObject();
                
                mConnections.OnDeserialize(VpnService.this);
                ois.close();
                
                AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Successfully loaded VPN connections");
            } catch (FileNotFoundException e) {
                // ignore- there was no connection file saved at all, so don't need to warn
                // the user
                AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, 
                                       CONNECTION_LIST_FILE_OBJ + " does not exist");
            } catch (ClassNotFoundException e) {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
                    "Failed to deserialize " +
                    "connection_list.dat. Existing connections will be overwritten", e);
            } catch (IOException e) {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
                    "Unexpected IO excepction on loading connection list", e);
            } finally {
                if (null != fis) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
                if (null == mConnections) {
                    mConnections = new VpnConnectionListImpl(VpnService.this);
                }
            }
        }
        
        @Override
        public VpnConnection CreateNew() throws RemoteException {
            synchronized (VpnService.this) {
                return new VpnConnection();
            }
        }

        @Override
        public boolean Delete(VpnConnection conn) throws RemoteException {
            synchronized (VpnService.this) {
                boolean deleted;
                
                if (null == conn) {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "cannot delete null connection");
                    deleted = false;
                } else {
                    deleted = mConnections.Delete(conn);
                }
                return deleted;
            }
        }
        
        @Override
        public List<String> GetAllNames() throws RemoteException {
            synchronized (VpnService.this) {
                return mConnections.GetAllConnectionNames();
            }
        }

        @Override
        public int Save(VpnConnection conn) throws RemoteException {
            synchronized (VpnService.this) {
                return mConnections.Save(conn);
            }
        }

        @Override
        public boolean SetActive(String connName) throws RemoteException {
            synchronized (VpnService.this) {
                boolean activated = false;
                if (null == connName) {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "null connection name");
                } else {
                    // Passes the current VPN state along, so the list itself decides whether the
                    // active connection may change now.
                    activated = mConnections.SetActive(connName, mStateMgr.GetState(), false);
                }
                return activated;
            }
        }

        @Override
        public String GetActive() throws RemoteException {
            synchronized (VpnService.this) {
                return mConnections.GetActiveConnectionName();
            }
        }

        @Override
        public VpnConnection GetConnection(String name) throws RemoteException {
            synchronized (VpnService.this) {
                VpnConnection connection;
                
                if (null == name) {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null connection name.");
                    connection = null;
                } else {
                    connection = mConnections.GetConnection(name);
                }
                
                return connection;
            }
        }
	}
	
	/**
	 * Returns the native log entries wrapped as parcelables. Before attach, or after any
	 * exception, it returns the entries gathered so far, which may be none.
	 */
	private class VpnLoggerImpl extends IVpnLogger.Stub {

        @Override
        public List<ACLogEntryParcel> GetAllMessages() throws RemoteException {
            synchronized (VpnService.this) {
                List<ACLogEntryParcel> msgList = new ArrayList<ACLogEntryParcel>();
                try {
                    if (!isLoggerAvailable()) {
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
                                               "Logger is not available.");
                    } else {
                        List<ACLogEntry> rawMsgList = mACLogger.GetAllMessages();
                    
                        for (ACLogEntry rawMsg : rawMsgList) {
                            msgList.add(new ACLogEntryParcel(rawMsg));
                        }
                    }
                } catch (Exception e) {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected exception: ", e);
                }
                return msgList;
            }
            
        }
	}
	
    /**
     * Asks the user to clear app data through the popup activity. Its neutral button opens this
     * app's settings page.
     */
    private void showClearAppDataMsg() {
        Intent popupIntent = new Intent("com.cisco.anyconnect.vpn.android.ACTION_SHOW_POPUP");
        popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        popupIntent.putExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_KEY", 
        		UITranslator.getString(R.string.suggest_clear_app_data));
        popupIntent.putExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_IS_ERROR_KEY", false);
        
        popupIntent.putExtra("com.cisco.anyconnect.vpn.android.POPUP_NEUTRAL_BUTTON_LABEL_KEY", 
        		UITranslator.getString(R.string.settings));
        
        popupIntent.putExtra("com.cisco.anyconnect.vpn.android.POPUP_NEUTRAL_BUTTON_INTENT_KEY", getSettingsIntent(false));
        
        startActivity(popupIntent);
    }
    
    /**
     * A user who already acknowledged the force-stop advice goes straight to the app settings.
     * Otherwise a popup shows the advice, carrying the preference key and a settings intent to
     * open when it finishes.
     */
    private void showExitFromSettingsMsg()
    {
        boolean isForceStopAck = 
                Globals.GetUserPreference(this, "force_stop_settings_ack");
        
            if (isForceStopAck) {
                startActivity(getSettingsIntent(true));
            } else {
		    	Intent i = new Intent("com.cisco.anyconnect.vpn.android.POPUP_WITH_HIDE_ACTIVITY_SHOW_INTENT");
		        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        
		        i.putExtra("title", 
		            getString(R.string.app_name));
		        i.putExtra("message", 
		            UITranslator.getString(R.string.suggest_stop_app));
	            i.putExtra("preference_key", 
	                    "force_stop_settings_ack");
	            i.putExtra("on_finish", 
	                getSettingsIntent(false));
		        startActivity(i);
	        }
    }
    
    /**
     * Targets this app's details page. When no activity resolves that action, it falls back to an
     * explicit settings component with the package name as an extra. forceStart adds NEW_TASK,
     * which the fallback always sets.
     */
    private Intent getSettingsIntent(boolean forceStart) {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        
        Uri packageURI = Uri.fromParts("package", getPackageName(), null);
        intent.setData(packageURI);
        if (forceStart) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    	
    	// handle case where the action doesn't exist
    	PackageManager pm = getPackageManager();
    	if (pm.resolveActivity(intent, 0) == null) {
    		intent = new Intent();
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("pkg", getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	}	
        return intent;
    }

    @Override
    public synchronized void OnActiveConnectionRemoved() {
        if (VPNState.DISCONNECTED != mStateMgr.GetState()) {
            mClearActiveOnDisconnect = true;
        } else {
            actuallyClearActiveConnection();
        }
    }

    @Override
    public synchronized void OnConnectionsChanged() {
        int count = 0;
        try {
            count = mConnectionListenerList.beginBroadcast();
            
            for (int i = 0; i < count; i++) {
                try {
                    mConnectionListenerList.getBroadcastItem(i).ConnectionUpdateCB(mConnList);
                } catch (RemoteException e) {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                            "RemoteException occurred when attempting to deliver " +
                            "ConnectionUpdateCB");
                    // ignore
                } catch (Exception e) {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                            "Exception occurred when attempting to deliver " +
                            "ConnectionUpdateCB");
                    // ignore
                }
            }
            mConnectionListenerList.finishBroadcast();
        } catch (Exception e) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, 
                            "unexpected exception thrown why trying to " +
                            "Broadcast ConnectionUpdateCB", e);
        }
        
        broadcastActiveConnection();
        mConnList.Persist();
    }
    
    @Override
    public synchronized void SwitchActiveConnection(String connName) {
        if (connName == null) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null connection name");
            return;
        } else {
            switchActiveConnection(connName);
        }
    }
}
