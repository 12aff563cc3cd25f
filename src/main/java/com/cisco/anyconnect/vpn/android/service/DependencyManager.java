/*
 * Decides whether the native vpnagentd component is supported, installed, current and running, by
 * querying the NCHS host service. A result comes back either at once or, when the method returns
 * DEFERRED, later through IDependencyManagerCB. CheckDependencies starts and binds NCHS if needed;
 * once the binder connects, checkDependencies runs the checks and may start the native service.
 * While waiting, a broadcast receiver listens for the ready intent and a 10-second handler timer
 * reports TIMED_OUT if nothing settles. Shared state is guarded by this object's monitor, and
 * Destroy must be called before the object is dropped; after that, CheckDependencies throws.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.cisco.android.nchs.NetworkComponentHostService;
import com.cisco.android.nchs.aidl.INetworkComponentHostService;
import com.cisco.android.nchs.aidl.NCHSNativeServiceStateParcel;
import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.aidl.NCHSReturnCodeParcel;
import com.cisco.android.nchs.aidl.StringBuilderParcel;
import com.cisco.anyconnect.vpn.android.service.helpers.NativeComponentInstaller;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.NchsUtils;

/**
 * Checks and manages AnyConnect dependencies.
 */
final class DependencyManager {
    /**
     * Receives results that were first returned as DEFERRED: from the NCHS connection, the ready
     * broadcast or the timeout.
     */
    interface IDependencyManagerCB {
        void deferredResultCB(DependencyResult result);
    }

    /**
     * DEFERRED means the answer will arrive through the callback; TIMED_OUT is only ever delivered
     * through the callback, never returned directly.
     */
    enum DependencyResult {
        SATISFACTORY, UNSATISFACTORY, DEFERRED, NATIVE_INSTALL_NEEDED, DEVICE_NOT_SUPPORTED, TIMED_OUT
    }

    private static final String ENTITY_NAME = "DependencyManager";

    private static final int DEPENDENCY_CHECK_TIMEOUT_MILLISECONDS = 10000;
    private static final int TIMEOUT_MSG = 1;
    private IDependencyManagerCB mCallback;
    /**
     * Holds only final results; DEFERRED and TIMED_OUT are never stored, so while waiting it keeps
     * the previous value, or null before any check.
     */
    private DependencyResult mLastResult;
    private Context mContext;
    /**
     * True from a successful bindService until onServiceConnected runs or the timer fires; while
     * true, CheckDependencies returns DEFERRED.
     */
    private boolean mCheckWhenNchsBinds;
    private boolean mDestroyed;
    /**
     * Filled by setNativeComponentDataDir once vpnagentd is seen running; null until then.
     */
    private String mNativeComponentDataDir;

    /**
     * Set and cleared by mNCHSConnection, so it is null whenever NCHS is not bound.
     */
    private INetworkComponentHostService mNCHS;

    public synchronized DependencyResult getLastResult() {
        return mLastResult;
    }

    DependencyManager(Context c, IDependencyManagerCB cb) {
        if (null == c || null == cb) {
            throw new IllegalArgumentException("unexpected null inputs");
        }

        mCallback = cb;
        mContext = c;
        mLastResult = null;
    }

    /**
     * Returns DEFERRED when a bind or timeout is already pending, so repeated calls don't start a
     * second flow. With serviceHasLoaded it only waits for the ready broadcast, under the timeout,
     * instead of querying NCHS.
     */
    synchronized DependencyResult CheckDependencies(boolean serviceHasLoaded) {
        if (mDestroyed) {
            throw new IllegalAccessError("CheckDependencies called after this object has been destroyed");
        }

        if (mCheckWhenNchsBinds || mHandler.hasMessages(TIMEOUT_MSG)) {
            return DependencyResult.DEFERRED;
        }

        if (serviceHasLoaded) {
            startListeningForServiceStarted();
            return DependencyResult.DEFERRED;
        }

        // mCheckWhenNchsBinds is false here because the earlier test already returned, so only the
        // bound interface decides.
        if (mNCHS != null || mCheckWhenNchsBinds) {
            return checkDependencies();
        }

        // bind to NCHS and kick off the check dependencies flow when it finally starts up
        Intent nchsIntent = new Intent(mContext, NetworkComponentHostService.class);
        mContext.startService(nchsIntent);

        // With flags 0 the bind does not create the service, which is why startService is called
        // first.
        mCheckWhenNchsBinds = mContext.bindService(nchsIntent, mNCHSConnection, 0);
        if (!mCheckWhenNchsBinds) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Could not bind to NCHS, will not be able to update state");
            mLastResult = DependencyResult.UNSATISFACTORY;
            return mLastResult;
        } else {
            // Bounds the wait for onServiceConnected; if it does not arrive within 10 seconds the
            // handler reports TIMED_OUT.
            startTimer();
            return DependencyResult.DEFERRED;
        }
    }

    /**
     * Runs once: unregisters the receiver, stops the timer and unbinds. Unbinding a connection
     * that was never bound throws, and that is only logged.
     */
    void Destroy() {
        if (!mDestroyed) {
            mDestroyed = true;
            stopListeningForServiceStarted();
            try {
                mContext.unbindService(mNCHSConnection);
            } catch (Exception ex) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Exception thrown when unbinding mNCHSConnection");
            }
        }
    }

    /**
     * Calls Destroy if the owner never did, logging it as an error.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            if (!mDestroyed) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Destroy() should be invoked before gc.");
                Destroy();
            }
        } finally {
            super.finalize();
        }
    }

    private final ServiceConnection mNCHSConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (DependencyManager.this) {
                mNCHS = null;
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (DependencyManager.this) {
                mNCHS = INetworkComponentHostService.Stub.asInterface(service);
                // Only a bind requested by CheckDependencies triggers a check; a later reconnect
                // just refreshes mNCHS.
                if (mCheckWhenNchsBinds) {
                    mCheckWhenNchsBinds = false;
                    DependencyResult dr = checkDependencies();
                    // A DEFERRED result means checkDependencies has just registered the receiver
                    // and restarted the timer, so listening must continue; any other result is
                    // delivered and the wait is torn down.
                    if (DependencyResult.DEFERRED != dr) {
                        mCallback.deferredResultCB(dr);
                        stopListeningForServiceStarted();
                    }
                }
            }
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (DependencyManager.this) {
                if (intent.getAction().equals("NCHS_COMPONENT_SERVICE_READY_INTENT")) {
                    String packageId = intent.getStringExtra("package_name");
                    String serviceId = intent.getStringExtra("service_name");

                    // Ready broadcasts for other packages or other native services are ignored.
                    if (mContext.getPackageName().equals(packageId) && "vpnagentd".equals(serviceId)) {
                        // The broadcast alone is not enough: NCHS must also report STARTED,
                        // otherwise the receiver and timer stay active so a later broadcast or the
                        // timeout decides.
                        if (!isNativeServiceStarted()) {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "service ready intent received but vpnagentd is not reported as started");
                            return;
                        }
                        // Started up
                        setNativeComponentDataDir();
                        mLastResult = DependencyResult.SATISFACTORY;
                        mCallback.deferredResultCB(mLastResult);
                        stopListeningForServiceStarted();
                    }
                } else {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "received unknown intent: " + intent);
                }
            }
        }
    };

    /**
     * A no-argument Handler uses the Looper of the thread that builds this object. On timeout it
     * clears the pending-bind flag so a later CheckDependencies can start over; mLastResult is
     * left unchanged.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            synchronized (DependencyManager.this) {
                if (msg.what == TIMEOUT_MSG) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "timeout waiting for dependency checking to finish");
                    mCheckWhenNchsBinds = false;
                    mCallback.deferredResultCB(DependencyResult.TIMED_OUT);
                    stopListeningForServiceStarted();
                }
            }
        }
    };

    private void startTimer() {
        // Removing a pending timeout first means a restart gets the full 10 seconds and only one
        // TIMEOUT_MSG is ever queued.
        stopTimer();
        mHandler.sendEmptyMessageDelayed(TIMEOUT_MSG, DEPENDENCY_CHECK_TIMEOUT_MILLISECONDS);
    }

    private void stopTimer() {
        mHandler.removeMessages(TIMEOUT_MSG);
    }

    /**
     * True only when NCHS is bound, the query completes and the state is STARTED; a remote error
     * counts as false.
     */
    private boolean isNativeServiceStarted() {
        if (null == mNCHS) {
            return false;
        }
        try {
            NCHSNativeServiceStateParcel state = new NCHSNativeServiceStateParcel();
            NCHSReturnCodeParcel result = mNCHS.GetNativeServiceState(mContext.getPackageName(), "vpnagentd", state);
            if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != result.getCode()) {
                return false;
            }
            switch (state.getState()) {
                case STARTED:
                    return true;
                default:
                    return false;
            }
        } catch (RemoteException rex) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected remote expection in isNativeServiceStarted", rex);
            return false;
        }
    }

    private void startListeningForServiceStarted() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("NCHS_COMPONENT_SERVICE_READY_INTENT");
        mContext.registerReceiver(mReceiver, filter);
        startTimer();
    }

    private void stopListeningForServiceStarted() {
        try {
            // Throws IllegalArgumentException when the receiver is not registered, for example
            // after a direct result or a second call.
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException ex) {
            // The receiver was not registered
        }

        stopTimer();
    }

    /**
     * Expects mNCHS to be non-null, which both callers ensure. Checks run in order: device
     * support, installation, update need against the bundled build version, then service state,
     * and the first failure is stored and returned. STOPPED starts the service and waits for the
     * ready broadcast, while STARTED records the data directory and returns SATISFACTORY.
     */
    private synchronized DependencyResult checkDependencies() {
        try {
            boolean stat = NchsUtils.isDeviceSupported(mNCHS);

            if (!stat) {
                mLastResult = DependencyResult.DEVICE_NOT_SUPPORTED;
                return mLastResult;
            }

            stat = NchsUtils.isNativeComponentInstalled(mNCHS, mContext.getPackageName());
            if (!stat) {
                mLastResult = DependencyResult.NATIVE_INSTALL_NEEDED;
                return mLastResult;
            }

            // An outdated component gives the same NATIVE_INSTALL_NEEDED result as a missing one.
            stat = NativeComponentInstaller.UpdateNeeded(mNCHS, mContext.getPackageName(), NativeComponentInstaller.getAvailableBuildVersion(mContext));
            if (stat) {
                mLastResult = DependencyResult.NATIVE_INSTALL_NEEDED;
                return mLastResult;
            }

            NCHSNativeServiceStateParcel state = new NCHSNativeServiceStateParcel();
            NCHSReturnCodeParcel result = mNCHS.GetNativeServiceState(mContext.getPackageName(), "vpnagentd", state);

            if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != result.getCode()) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "GetNativeServiceState returned " + result);
                mLastResult = DependencyResult.UNSATISFACTORY;
                return mLastResult;
            }

            switch (state.getState()) {
                case STOPPED:
                    result = mNCHS.StartNativeService(mContext.getPackageName(), "vpnagentd");
                    if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != result.getCode()) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "StartNativeService returned " + result);
                        mLastResult = DependencyResult.UNSATISFACTORY;
                        return mLastResult;
                    } else {
                        // A completed start request does not mean the service is running yet, so
                        // the ready broadcast or the timeout settles it.
                        startListeningForServiceStarted();
                        return DependencyResult.DEFERRED;
                    }
                case STARTED:
                    setNativeComponentDataDir();
                    mLastResult = DependencyResult.SATISFACTORY;
                    return mLastResult;
                // Any other reported state also waits for the ready broadcast under the timeout.
                default:
                    startListeningForServiceStarted();
                    return DependencyResult.DEFERRED;
            }
        } catch (RemoteException rex) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected remote expection in checkDependencies", rex);
            mLastResult = DependencyResult.UNSATISFACTORY;
            return mLastResult;
        }
    }

    /**
     * Expects mNCHS to be bound. If the property query fails or throws, the previous directory is
     * kept and the problem is only logged.
     */
    public synchronized void setNativeComponentDataDir() {
        try {
            StringBuilderParcel val = new StringBuilderParcel();
            NCHSReturnCodeParcel ret = mNCHS.GetNetworkComponentProperty(mContext.getPackageName(), "NATIVE_COMPONENT_DATA_ID", val);
            if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != ret.getCode()) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to get native component data property: " + ret.getCode());
            } else {
                this.mNativeComponentDataDir = val.getStringBuilder().toString();
                if (this.mNativeComponentDataDir == null) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null native component data dir");
                }
            }
        } catch (RemoteException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to set native component dir.", e);
        }
    }

    public synchronized String GetNativeComponentDataDir() {
        return mNativeComponentDataDir;
    }
}
