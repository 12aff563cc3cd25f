package com.cisco.anyconnect.vpn.android.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.cisco.anyconnect.vpn.android.util.AppLog;

/**
 * The ServiceConnectionManager (SCM) binds/unbinds the connection to the
 * service.
 * 
 * 
 * SCM can be controlled (i.e. Activate, Deactivate, and OnVisibilityChange)
 * using an activity's life cycle. While SCM is activated and visible, a bind
 * timer runs so the user can be told when the vpn service is taking a long
 * time to connect.
 * 
 * 
 */
public class ServiceConnectionManager {
	private static final String ENTITY_NAME = "ServiceConnectionManager";
	private static final int TIMEOUT_MSG = 1;
	/**
	 * 20000 ms is 20 s. It is counted from the bind request, or from becoming visible again while
	 * still waiting.
	 */
	private static final int BIND_TIMEOUT_MILLISECONDS = 20000; // 20 seconds;
	private Context mContext;
	/**
	 * Guarded by this.
	 */
	private ServiceConnectionCB mCallback;
	/**
	 * Guarded by this. Set to true once the bind request succeeds; set to
	 * false on deactivate.
	 */
	private boolean mIsActivated;
	/**
	 * Guarded by this.
	 */
	private boolean mIsVisible;

	/**
	 * Stays true until the service first reports ready, so no connecting message is shown before
	 * the first connection.
	 */
	private boolean mSuppressConnectMsg = true;

	public ServiceConnectionManager(ServiceConnectionCB cb) {
		mCallback = cb;
		// Bind and unbind both use this context, so they always pair up.
		mContext = cb.GetContext();
	}

	/**
	 * Guarded by this.
	 */
	private IVpnService mVpnService;

	private IServiceStateListener mServiceStateListener = new IServiceStateListener.Stub() {

		// Arrives on a binder thread. Deactivation is posted to the handler so it runs on the
		// handler's thread.
		public void ServiceShutdownCB(final String errorMessage)
				throws RemoteException {

			// the service is shutting down; deactivate on the handler's thread.
			mHandler.post(new Runnable() {
				public void run() {
					synchronized (ServiceConnectionManager.this) {
						deactivate(true, errorMessage);
					}
				}
			});
		}

		/**
		 * Called when the service is ready.
		 */
		public void ServiceReadyCB() throws RemoteException {
			synchronized (ServiceConnectionManager.this) {
				// From now on, regaining visibility while unbound shows the connecting message.
				mSuppressConnectMsg = false;
				// The service answered, so the bind timeout must not fire.
				stopTimer();
				if (mCallback != null && mVpnService != null) {
					// The client hears about the connection only here, not in onServiceConnected.
					onServiceConnectedCB(mVpnService);
				}
			}
		}

	};

	/**
	 * Only bind timeout messages are handled here.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (TIMEOUT_MSG == msg.what) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
						"timeout waiting for service to bind");
				onBindTimeoutCB();
			}
		}
	};

	private ServiceConnection mServiceConnection = new ServiceConnection() {

		/**
		 * Registers the service state listener; the client is only notified
		 * once mServiceStateListener.ServiceReadyCB is called.
		 */
		public void onServiceConnected(ComponentName className, IBinder service) {
			synchronized (this) {
				mVpnService = IVpnService.Stub.asInterface(service);
				try {
					// If registration fails, ServiceReadyCB never comes, so the timer keeps
					// running and may report a timeout.
					if (mVpnService.RegisterServiceStateListener(mServiceStateListener) == false) {
						AppLog.logDebugMessage(
								AppLog.Severity.DBG_ERROR,
								ENTITY_NAME,
								"failed to register the service state listener, vpn service is probably shutting down");
					}
				} catch (RemoteException e) {
					AppLog.logDebugMessage(
							AppLog.Severity.DBG_ERROR,
							ENTITY_NAME,
							"Unexpected RemoteException in registering RegisterServiceShutdownListener",
							e);
				}
			}

		}

		public void onServiceDisconnected(ComponentName className) {
			synchronized (this) {
				// The binding itself is kept, so the system may connect again and
				// onServiceConnected will register the listener again.
				mVpnService = null;
				if (mCallback != null) {
					onServiceDisconnectedCB();
					if (mIsVisible) {
						showConnectingMessageCB();
					}
				}
				// The timeout is stopped here even if the connecting message was shown.
				stopTimer();
			}
		}
	};

	/**
	 * Unregisters the listener, notifies the client and unbinds from the
	 * service.
	 * 
	 * @param isForcedShutdown
	 *            true if the service forced the shutdown
	 * @param errorMessage
	 *            message passed on to the client
	 */
	private void deactivate(boolean isForcedShutdown, String errorMessage) {
		// With no connected service, the listener and client steps are skipped.
		if (mVpnService != null) {
			try {
				// unregister so the service doesn't keep a stale listener.
				mVpnService.UnregisterServiceStateListener(mServiceStateListener);
			} catch (RemoteException e) {
				AppLog.logDebugMessage(
						AppLog.Severity.DBG_ERROR,
						ENTITY_NAME,
						"Unexpected RemoteException in unregistering RegisterServiceShutdownListener",
						e);
			}
			// The client is told before unbinding, while the service is still reachable.
			onServiceWillDisconnectCB(mVpnService, isForcedShutdown,
					errorMessage);
		}
		if (mIsActivated) {
			mContext.unbindService(mServiceConnection);
		}

		// Reset so a later Activate starts from scratch.
		mVpnService = null;
		stopTimer();
		mIsActivated = false;

	}

	/**
	 * Asks the service to shut down.
	 * 
	 * @param reason
	 *            passed on to the service
	 */
	public synchronized void Shutdown(String reason) {
		if (mVpnService == null) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
					"Shutdown: no VPNService");
		} else {
			try {
				mVpnService.ShutdownService(reason);
			} catch (RemoteException e) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
						"Shutdown: got exception during ShutdownService:", e);
			}
		}
	} /* Shutdown */

	private void startTimer() {
		// Clears any pending timeout first, so only one is ever queued and each start gives a full
		// 20 s.
		stopTimer();
		mHandler.sendEmptyMessageDelayed(TIMEOUT_MSG,
				BIND_TIMEOUT_MILLISECONDS);
	}

	private void stopTimer() {
		mHandler.removeMessages(TIMEOUT_MSG);
	}

	/**
	 * Binds to the service and start the timer.
	 * 
	 * @return true if the bind request succeeded
	 */
	public synchronized boolean Activate() {
		return Activate(false);
	}

	/**
	 * Binds to the service and start the timer.
	 * 
	 * @param disableNotifications
	 *            asks the service to disable its notifications
	 * @return true if the bind request succeeded
	 */
	public synchronized boolean Activate(boolean disableNotifications) {

		boolean activated = false;
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "Activate");

		if (mCallback == null) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
					"unexpected NULL ServiceConnectionCB");

		} else {
			// start and bind the service
			Intent startIntent = new Intent(IVpnService.class.getName());
			// The extra is only added when true, so the default request carries no extras.
			if (disableNotifications) {
				startIntent
						.putExtra(
								"com.cisco.anyconnect.vpn.android.VPN_SERVICE_KEY_DISABLE_NOTIFICATIONS",
								disableNotifications);
			}
			boolean stat = mContext.bindService(startIntent,
					mServiceConnection, Context.BIND_AUTO_CREATE);
			if (stat == false) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
						"bindService failed");
			} else {
				// see comments for onServiceConnected CB.
				startTimer();
				// Only a successful bind request marks SCM activated. A failed one leaves the
				// state untouched.
				mIsActivated = true;
				activated = true;
			}
		}
		return activated;
	}

	public synchronized void Deactivate() {
		// A voluntary deactivate is not forced and passes an empty message.
		deactivate(false, "");
	}

	/**
	 * Set the visibility of SCM.
	 * 
	 * @param isVisible
	 *            the new visibility
	 */
	public synchronized void OnVisibilityChange(boolean isVisible) {
		mIsVisible = isVisible;

		// If SCM was activated; then if its visible, start the timer. If not
		// visible, stop the timer. This will make it so that the we only
		// display a dialog to the user while app is visible and the operation
		// was executing.
		if (mIsActivated) {
			if (mIsVisible) {
				// Once connected there is nothing to wait for, so no message is shown and no timer
				// is started.
				if (mVpnService == null) {
					if (mSuppressConnectMsg == false) {
						showConnectingMessageCB();
					}
					startTimer();
				}
			} else {
				// Hidden clients never get the timeout dialog, because the timer does not run
				// while hidden.
				stopTimer();
			}
		}
	}

	public synchronized IVpnService GetService() {
		return mVpnService;
	}

	/**
	 * Returns the visibility of SCM.
	 * 
	 * @return true if SCM is visible
	 */
	public synchronized boolean IsVisible() {
		return mIsVisible;
	}

	/**
	 * Each wrapper below catches client exceptions so they cannot escape into binder callbacks or
	 * the handler.
	 */
	private void showConnectingMessageCB() {
		try {
			mCallback.ShowConnectingMessage();
		} catch (Exception e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
					"Exception in ShowConnectingMessage", e);
		}
	}

	private void onServiceDisconnectedCB() {
		try {
			mCallback.OnServiceDisconnected();
		} catch (Exception e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
					"Exception in OnServiceDisconnected", e);
		}
	}

	private void onServiceWillDisconnectCB(IVpnService ivs,
			boolean isForcedShutdown, String errorMessage) {
		try {
			mCallback.OnServiceWillDisconnect(mVpnService, isForcedShutdown,
					errorMessage);
		} catch (Exception e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
					"Exception in OnServiceWillDisconnect", e);
		}
	}

	private void onServiceConnectedCB(IVpnService ivs) {
		try {
			mCallback.OnServiceConnected(ivs);
		} catch (Exception e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
					"Exception in OnServiceConnected", e);
		}
	}

	private void onBindTimeoutCB() {
		try {
			mCallback.OnBindTimeout();
		} catch (Exception e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
					"Exception in OnBindTimeout", e);
		}
	}
}
