/*
 * Keeps the VPN state and connection-progress state shown to UI clients and widgets, and mirrors
 * them into a notification hosted by a separately bound service, NCHS. UpdateState and the request
 * handlers change the fields, then push the change three ways: broadcast Intents to widgets,
 * callbacks to every IInfoListener in the shared RemoteCallbackList, and an UpdateComponentState
 * call on the NCHS binder. The binder arrives asynchronously through bindToNCHS and
 * mNCHSConnection; while it is null, a prompt title is kept and the state is reposted once the
 * connection completes. Public methods are synchronized on the instance, and the connection and
 * shutdown callbacks lock the same monitor, so field changes and binder swaps never interleave.
 * shutdown unregisters the NCHS shutdown listener and then unbinds.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.cisco.android.nchs.aidl.INCHSShutdownListener;
import com.cisco.android.nchs.aidl.INetworkComponentHostService;
import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.aidl.NCHSState;
import com.cisco.android.nchs.aidl.NCHSStateParcel;
import com.cisco.android.nchs.permissions.Prerequisites;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.AppLog.Severity;
import com.cisco.anyconnect.vpn.android.util.NchsUtils;
import com.cisco.anyconnect.vpn.jni.VPNState;

/* This class manages the STATE exposed to the UI and Android components */
class StateManager {
    /**
     * Tag passed to every AppLog call made here.
     */
    private static final String ENTITY_NAME = "StateManager";

    private Context                                 mContext;          // Used to access AnyConnect framework resources
    private RemoteCallbackList<IInfoListener>       mInfoListenerList; // Methods for notifying all subscribed UI clients
    private INetworkComponentHostService            mNCHS;             // GUI element of our state
    /**
     * Set in onServiceConnected together with mNCHS, so UpdateState, which passes it on only when
     * mNCHS is non-null, sees a value computed by CheckPrerequisites.
     */
    private Prerequisites.Permissions               mRunningMode = null;
                                                               // Passed to the NCHS notification display
    private VPNState                                mState;            // State variable we manage
    /**
     * Null until the first UpdateState call copies mState into it.
     */
    private VPNState                                mLastState;        // Last state managed (prior to current state)
    private String                                  mStateString;      // State string we manage
    /**
     * Starts as NoAction; postStateNotification checks it before mState, so Connecting or
     * Disconnecting always shows a transition whatever mState says.
     */
    private ConnectProgressState                    mConnectProgressState;
    private boolean                                 mShowNotifications; // Should we even show notifications?
    /**
     * Set by UpdateState and by any progress change other than Initializing; cleared on service
     * disconnect. UpdateState reads it to detect the first reported state.
     */
    private boolean                                 mHaveReceivedAgentState;
                                                               // Have received agent event
    private String                                  mPromptTitle;      // Prompt notification title
    /**
     * True from a successful bindService until onServiceConnected clears it.
     */
    private boolean                                 mIsBindingToNCHS;  // Prevents rebind during bind action

    /**
     * While true, OnDisconnectRequest keeps the notification displayed and postPromptNotification
     * starts a Connecting progress if none is active.
     */
    private boolean                                 mIsScepInProgress;


    // Connection to the NCHS for setting GUI state elements
    private ServiceConnection mNCHSConnection = new ServiceConnection() {
        // Runs when the bind from bindToNCHS completes. It stores the binder, clears the
        // pending-bind flag, computes the running mode, and replays what could not be posted while
        // unbound before registering for shutdown messages.
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The callback runs on the main thread while synchronized public methods may run on
            // others, so the same instance lock guards mNCHS.
            synchronized (StateManager.this) {
                AppLog.logDebugBuildFunctionEntry( ENTITY_NAME, "onServiceConnected");
                mNCHS = INetworkComponentHostService.Stub.asInterface(service);
                mIsBindingToNCHS = false;
                mRunningMode =  Prerequisites.CheckPrerequisites(mContext);
                NchsUtils.AdjustVpnNotificationDisplay(
                    mContext, mNCHS, mRunningMode, IsScepInProgress());

                // Only post a state once the agent has reported one, so the default DISCONNECTED
                // set in the constructor is not shown as real.
                if (mHaveReceivedAgentState) {
                    postStateNotification();
                }
                // Posted after the state so the prompt's ATTENTION update is the last one written
                // and stays visible.
                if (null != mPromptTitle)
                    postPromptNotification(mPromptTitle);
                if (null == mNCHS) {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "did not get NCHS service!");
                } else {
                    try {
                        // Lets NCHS call mNchsShutdownListener when it goes away; shutdown()
                        // unregisters the same listener.
                        NCHSReturnCode res = mNCHS.RegisterShutdownListener(
                                mContext.getPackageName(), mNchsShutdownListener).getCode();
                        if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != res) {
                            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                                    "failed to register shutdown listener: " + res);
                        }
                    } catch (RemoteException e) {
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                                "got exception registering shutdown listener: " + e.getMessage());
                    }
                }
            }
        }

        // Clearing the flag makes the next UpdateState treat its state as the first one, and keeps
        // a later onServiceConnected from posting until a fresh state arrives.
        public void onServiceDisconnected(ComponentName className) {
            synchronized (StateManager.this) {
                mNCHS = null;
                mHaveReceivedAgentState = false;
            }
        }
    };

    /**
     * On an NCHS shutdown message it unbinds and drops the binder; because mIsBindingToNCHS is
     * already false, the next bindToNCHS call from a state update or request rebinds.
     */
    private final INCHSShutdownListener mNchsShutdownListener = new INCHSShutdownListener.Stub() {
        @Override
        public void NCHSShutdownCB(String msg) throws RemoteException {
            synchronized (StateManager.this) {
                AppLog.logDebugMessage(Severity.DBG_WARN, ENTITY_NAME,
                        "got NCHS shutdown message="+ msg);
                mContext.unbindService(mNCHSConnection);
                mNCHS = null;
            }
        }
    };


    /**
     * The listener list is owned by the caller and only broadcast over here. Binding starts at
     * construction so the binder is usually ready before the first agent state.
     */
    public StateManager( Context context, RemoteCallbackList<IInfoListener> infoListenerList) {
        mContext = context;
        mHaveReceivedAgentState = false;
        mInfoListenerList = infoListenerList;

        // Initialize local state
        mState = VPNState.DISCONNECTED;
        // Translated text returned by UnicastClient and UnicastWidgets until UpdateState supplies
        // one.
        mStateString = UITranslator.getString( R.string.status_disconnected);
        mConnectProgressState = ConnectProgressState.NoAction;
        mShowNotifications = true;

        bindToNCHS();
    }

    // Method to send connect progress broadcast Intent to the widget
    private void sendConnectInProgressIntent( ConnectProgressState progressState) {
        AppLog.logDebugBuildFunctionEntry( ENTITY_NAME, "sendConnectInProgressIntent");
        Intent i = new Intent();
        i.setAction( "com.cisco.anyconnect.vpn.android.UPDATE_CONNECT_IN_PROGRESS");
        // The cast selects the Parcelable overload of putExtra for the progress value.
        i.putExtra( "State", (Parcelable) progressState);
        mContext.sendBroadcast( i);
    }

    // Method to send state update broadcast Intent to the widget
    private void sendStateUpdateIntent( VPNState state, String stateString) {
        AppLog.logDebugBuildFunctionEntry( ENTITY_NAME, "sendStateUpdateIntent");

        Intent i = new Intent( "com.cisco.anyconnect.vpn.android.UPDATE_STATE");
        i.putExtra( "StateInfo", new StateInfo( state, stateString));
        mContext.sendBroadcast( i);
    }

    // Method to update, format, broadcast state change for connection progress
    private void updateConnectProgressState( final ConnectProgressState progressState) {
        AppLog.logDebugBuildFunctionEntry( ENTITY_NAME, "updateConnectProgressState: "+progressState.name());
        mConnectProgressState = progressState;

        // Initializing does not count as an agent state, so starting initialization alone never
        // lets onServiceConnected post a state notification.
        if (ConnectProgressState.Initializing != progressState) {
            mHaveReceivedAgentState = true;
        }
        // Send the state to the Widgets via Intent
        sendConnectInProgressIntent( progressState);

        try {
            // Perform broadcast to all registered clients
            int numListeners = mInfoListenerList.beginBroadcast();
            for( int listenerIndex = 0; listenerIndex < numListeners; listenerIndex++) {
                try {
                    mInfoListenerList.getBroadcastItem( listenerIndex).ConnectInProgressCB( mConnectProgressState);
                } catch( RemoteException e) {
                    AppLog.logDebugMessage( Severity.DBG_ERROR, ENTITY_NAME,
                            "RemoteException occurred when attempting to deliver ConnectInProgressCB", e);
                } catch( Exception e) {
                    AppLog.logDebugMessage( Severity.DBG_ERROR, ENTITY_NAME,
                            "Exception occurred when attempting to deliver ConnectInProgressCB", e);
                }
            }
            mInfoListenerList.finishBroadcast();
        } catch (Exception ex) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                    "unexpected exception thrown why trying to Broadcast ConnectInProgressCB", ex);
        }
    }

    /**
     * Example: mState CONNECTED with progress Disconnecting posts TRANSITION with the
     * disconnecting text. With progress NoAction and mState CONNECTING or DISCONNECTING, nothing
     * matches and the current NCHS display is left unchanged. When unbound it only starts a bind;
     * onServiceConnected posts later.
     */
    private void postStateNotification() {
        if( mShowNotifications) {
            if( mNCHS == null) {
                AppLog.logDebugMessage( Severity.DBG_ERROR, ENTITY_NAME, "Could not post state notification due to null NCHS binder");
                bindToNCHS();
            } else {
                NCHSStateParcel state = null;
                String stateString = null;
                if( ConnectProgressState.Connecting == mConnectProgressState) {
                    state = new NCHSStateParcel( NCHSState.TRANSITION);
                    stateString = UITranslator.getString( R.string.notify_connecting);
                } else if( ConnectProgressState.Disconnecting == mConnectProgressState) {
                    state = new NCHSStateParcel( NCHSState.TRANSITION);
                    stateString = UITranslator.getString( R.string.notify_disconnecting);
                } else if( VPNState.CONNECTED == mState) {
                    state = new NCHSStateParcel( NCHSState.ACTIVE);
                    stateString = UITranslator.getString( R.string.notify_connected);
                } else if( VPNState.DISCONNECTED == mState) {
                    state = new NCHSStateParcel( NCHSState.IDLE);
                    stateString = UITranslator.getString( R.string.notify_disconnected);
                }

                if ( (state != null) && (stateString != null) ) {
                    try {
                        NCHSReturnCode ret = mNCHS.UpdateComponentState( mContext.getPackageName(), stateString, state).getCode();
                        if( NCHSReturnCode.RESULT_OPERATION_COMPLETED != ret) {
                            AppLog.logDebugMessage( Severity.DBG_ERROR, ENTITY_NAME, "UpdateComponentState returned non Success code: " + ret.name());
                        }
                    } catch( RemoteException e) {
                        AppLog.logDebugMessage( Severity.DBG_ERROR, ENTITY_NAME, "RemoteException while trying to set NCHS component state", e);
                    }
                }
            }
        }
    }

    private void bindToNCHS() {
        // Skips a second bind while one is pending or already bound.
        if (!mIsBindingToNCHS && null == mNCHS) {
            // Flags of 0 omit BIND_AUTO_CREATE, so this bind does not create the service; the
            // connection arrives only once the service is running.
            mIsBindingToNCHS = mContext.bindService(new Intent(
                    INetworkComponentHostService.class.getName()),
                    mNCHSConnection,
                    0);
            if (!mIsBindingToNCHS) {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                        "Could not bind to NCHS, will not be able to update state");
            }
        }
    }

    /**
     * With a null title only the SCEP check below runs, which is how OnDisconnectRequest uses it.
     */
    private void postPromptNotification(String promptTitle) {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "postPromptNotification");

        // A prompt during SCEP with no active progress starts a connect first. OnConnectRequest
        // clears mPromptTitle, but the local promptTitle is still posted below and overrides its
        // TRANSITION.
        if (mIsScepInProgress && mConnectProgressState == ConnectProgressState.NoAction) {
            OnConnectRequest();
        }

        if( mShowNotifications && null != promptTitle) {
            if (null == mNCHS) {
                AppLog.logDebugMessage( Severity.DBG_INFO, ENTITY_NAME, "delaying prompt notification, because we are not bound to the NCHS");
                // Kept so onServiceConnected can post it once the bind completes.
                mPromptTitle = promptTitle;
                if (!mIsBindingToNCHS) {
                    bindToNCHS();
                }
            } else {
                try {
                    NCHSReturnCode ret =
                            mNCHS.UpdateComponentState(mContext.getPackageName(), promptTitle,
                                    new NCHSStateParcel(NCHSState.ATTENTION)).getCode();
                    if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != ret) {
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                                "UpdateComponentState returned non Success code: " + ret.name());
                    }
                } catch (RemoteException e) {
                    AppLog.logDebugMessage( Severity.DBG_ERROR, ENTITY_NAME, "RemoteException while trying to set NCHS component state", e);
                }
            }
        }
    }

    // Method to update, format, broadcast state change
    public synchronized void UpdateState( VPNState state, String stateString) {
        // Captured before the flag is set at the end of this block.
        final boolean isFirstState = !mHaveReceivedAgentState;

        mLastState = mState;
        mState = state;
        mStateString = stateString;

        mHaveReceivedAgentState = true;

        // Send the state to the widgets via Intent
        sendStateUpdateIntent( state, stateString);

        try {
            // Perform broadcast to all registered clients
            int numListeners = mInfoListenerList.beginBroadcast();

            // Each listener gets a new StateInfo built from the same values.
            for( int listenerIndex = 0; listenerIndex < numListeners; listenerIndex++) {
                try {
                    mInfoListenerList.getBroadcastItem( listenerIndex).StateCB(new StateInfo(state, stateString));
                } catch( RemoteException e) {
                    AppLog.logDebugMessage( Severity.DBG_ERROR, ENTITY_NAME, "RemoteException occurred when attempting to deliver StateCB");
                } catch( Exception e) {
                    AppLog.logDebugMessage( Severity.DBG_ERROR, ENTITY_NAME, "Exception occurred when attempting to deliver StateCB", e);
                }
            }
            mInfoListenerList.finishBroadcast();
        } catch( Exception e) {
            AppLog.logDebugMessage( Severity.DBG_ERROR, ENTITY_NAME, "unexpected exception thrown why trying to Broadcast StateCB", e);
        }

        // Also adjust our connection progress state based on the current state
        switch(state) {
            // Reaching CONNECTED always ends any Connecting progress.
            case CONNECTED:
                updateConnectProgressState( ConnectProgressState.NoAction);
                break;
            // A first DISCONNECTED leaves the progress untouched. Example: setInitializing(true)
            // sets Initializing without setting the agent flag, and the agent's first DISCONNECTED
            // keeps Initializing until setInitializing(false). Any state not listed here leaves
            // the progress as it is.
            case DISCONNECTED:
                // do not clear the notification if this is the first state reported by the VPN agent
                if (!isFirstState) {
                    updateConnectProgressState( ConnectProgressState.NoAction);
                }
                break;
            case CONNECTING:
                updateConnectProgressState( ConnectProgressState.Connecting);
                break;
            case DISCONNECTING:
                updateConnectProgressState( ConnectProgressState.Disconnecting);
                break;
        }

        // Posted after the progress update so the notification reflects both values.
        postStateNotification();

        // Each state update retries the bind; the display is adjusted only once bound.
        if (mShowNotifications) {
            bindToNCHS();
            if(null != mNCHS) {
                NchsUtils.AdjustVpnNotificationDisplay(mContext, mNCHS, mRunningMode, IsScepInProgress());
            }
        }
    }

    /**
     * Sends the current snapshot to one listener, for a client that missed earlier broadcasts;
     * only RemoteException is caught.
     */
    public synchronized void UnicastClient(IInfoListener infoListener) {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "UnicastClient");
        try {
            infoListener.StateCB(new StateInfo(mState, mStateString));
            infoListener.ConnectInProgressCB(mConnectProgressState);
        } catch( RemoteException e) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "UnicastClient failed with RemoteException");
        }
    }

    public synchronized void UnicastWidgets() {
        sendStateUpdateIntent(mState, mStateString);
    }

    /**
     * Shows the notification, drops any pending prompt, and marks Connecting, which also sets
     * mHaveReceivedAgentState and lets the TRANSITION state post.
     */
    public synchronized void OnConnectRequest() {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "Connect");
        if( mShowNotifications) {
            bindToNCHS();
            if( mNCHS != null) {
                NchsUtils.SetDisplayNotification( mNCHS, mContext, "AnyConnect", true);
            }
        }

        mPromptTitle = null;
        updateConnectProgressState( ConnectProgressState.Connecting);
        postStateNotification();
    }

    public synchronized void OnScepStart() {
        mIsScepInProgress = true;
    }

    public synchronized void OnScepFinish() {
        mIsScepInProgress = false;
    }

    public synchronized boolean IsScepInProgress() {
        return mIsScepInProgress;
    }

    /**
     * When already DISCONNECTED or DISCONNECTING it resets progress and reports DISCONNECTED
     * directly. Otherwise it marks Disconnecting until the agent reports a state.
     */
    public synchronized void OnDisconnectRequest() {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "OnDisconnect");
        if( !IsScepInProgress()) { // while SCEP is in progress, keep the VPN service component in the notify bar
            bindToNCHS();
            if( mNCHS != null) {
                NchsUtils.SetDisplayNotification( mNCHS, mContext,
                        "AnyConnect", false);
            }
        }

        mPromptTitle = null;
        if(( VPNState.DISCONNECTED == mState) || (VPNState.DISCONNECTING == mState)) {
            // If already disconnected then update state to NoAction
            updateConnectProgressState( ConnectProgressState.NoAction);

            // The nested synchronized call is allowed because Java monitors are reentrant; the
            // literal text replaces the translated state string.
            UpdateState( VPNState.DISCONNECTED, "Disconnected");
        } else {
            updateConnectProgressState(ConnectProgressState.Disconnecting);
        }

        postStateNotification();
        // With a null title this only runs the SCEP auto-connect check in postPromptNotification.
        postPromptNotification(null);
    }

    /**
     * Reposts a pending prompt when the prompt handler changes; does nothing when none is pending.
     */
    public synchronized void OnPromptHandlerChange() {
        if (null != mPromptTitle) {
            postPromptNotification(mPromptTitle);
        }
    }

    public synchronized VPNState GetState() {
        return mState;
    }

    public synchronized VPNState GetLastState() {
        return mLastState;
    }

    public synchronized ConnectProgressState GetConnectProgressState() {
        return mConnectProgressState;
    }

    /**
     * Disabling stops future updates but does not remove a notification already posted.
     */
    public synchronized void EnableStateNotifications( boolean isEnable) {
        AppLog.logDebugBuildFunctionEntry( ENTITY_NAME, "EnableStateNotifications");
        mShowNotifications = isEnable;
        if( mShowNotifications) {
            postStateNotification();
        }
    }

    public synchronized void SetVpnPrompt(String promptTitle,
            boolean isConnecting) {
        // A null title is rejected, since null means no pending prompt and would not be posted.
        if (null == promptTitle) {
            throw new IllegalArgumentException("unexpected null prompt title");
        }

        mPromptTitle = promptTitle;
        postPromptNotification(mPromptTitle);
    }

    /**
     * Drops the pending prompt; with true the state text replaces it in the notification.
     */
    public synchronized void ClearConnectingPrompt(boolean shouldPostNotification) {
        mPromptTitle = null;
        if (shouldPostNotification) {
            postStateNotification();
        }
    }

    /**
     * Unregisters while the binder is still usable, then unbinds. unbindService throws
     * IllegalArgumentException when not bound, for example after the shutdown listener has already
     * unbound.
     */
    public synchronized void shutdown() {
        try {
            if (mNCHS != null) {
                mNCHS.UnregisterShutdownListener(mContext.getPackageName(), mNchsShutdownListener);
            }
        } catch (RemoteException e1) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                    "got RemoteException trying to unregister NCHS shutdown listener");
        }
        try {
            mContext.unbindService(mNCHSConnection);
        } catch (IllegalArgumentException e) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                    "NCHS service connection was not registered");
        }
    }

    /**
     * Example: calling setInitializing(true) twice broadcasts Initializing only once, because an
     * unchanged progress value is not sent again.
     */
    public synchronized void setInitializing(boolean stat) {
        ConnectProgressState state;
        if (stat) {
            state = ConnectProgressState.Initializing;
        } else {
            state = ConnectProgressState.NoAction;
        }

        if (state != mConnectProgressState) {
            updateConnectProgressState(state);
        }
    }
}
