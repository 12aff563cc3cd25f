package com.motorola.vpn.ext;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/**
 * Client for the MotVPN service. The public setters return 4 for bad arguments, 1 on failure (main
 * thread, bind failure or remote error), 5 when no binder arrived in time, and otherwise the
 * remote result.
 */
public class MotVpnManager {
    public static final String VPN_IS_UP = "ok";
    public static final String VPN_IS_DOWN = "down";

    private boolean isBinded = false;
    private volatile IBinder mMotVPNBinder = null;

    private Context mContext;
    private static final String TAG = MotVpnManager.class.getSimpleName();
    private static final boolean DBG = false;

    private static final String ACTION_START_MOT_VPN_SERVICE =
            "com.motorola.vpn.StartMotVpnService";
    private static final String PACKAGE_PREFIX = "com.motorola.vpn.";
    private static final String MOT_VPN_LIB_VER = "0.97";

    /**
     * Together with THREAD_SLEEP_TIME this caps the wait for the binder at 150 × 200 ms = 30
     * seconds.
     */
    private static final int MAX_TIMES = 150;
    private static final int THREAD_SLEEP_TIME = 200;

    /**
     * Constructor function<br>Binds to the MotVPN service.
     * 
     * @param context the context
     */
    public MotVpnManager(Context context) {
        mContext = context;
        // A failed bind here is not final; every public setter calls isBeingBinded again and
        // retries.
        isBinded = isBeingBinded();
    }

    /**
     * Internal function called through isBeingBinded()<br>
     * Bind the MotVPN service to MotVpnManager
     * 
     * @param mCon the MotVPN service connection
     * @return true if bind is ok, false if bind got problem
     */
    private boolean bindMotVpnService(ServiceConnection mCon) {
        // Only the bind request is made here; the binder arrives later through mCon, so true does
        // not mean the service is usable yet.
        boolean result = true;
        Intent i = new Intent(ACTION_START_MOT_VPN_SERVICE);

        if (false == mContext.bindService(i, mCon, Context.BIND_AUTO_CREATE)) {
            result = false;
            Log.e(TAG, "Bind service fail");
        }

        return result;
    }

    /**
     * Internal function called in destroySelf()<br>
     * Unbind the MotVPN service from MotVpnManager
     * 
     * @param mCon the MotVPN service connection
     */
    private void unbindMotVpnService(ServiceConnection mCon) {
        // Errors such as unbinding a connection that is not registered are logged and ignored.
        try {
            mContext.unbindService(mCon);
        } catch (Throwable e) {
            Log.e(TAG, "Exception here");
        }
    }

    /**
     * Internal function for setting a single property to MotVPN AIDL.
     * 
     * @param mMotVPNBinder the binder
     * @param token the key of property
     * @param value value of property
     * @return status code
     */
    private int setVpnProperty(IBinder mMotVPNBinder, String token, String value) {
        // Stays 1 when there is no binder or the remote call throws.
        int ret = 1;

        if (null != mMotVPNBinder) {
            try {
                IMotVpnService mIMot =
                        IMotVpnService.Stub.asInterface(mMotVPNBinder);
                ret = mIMot.setVpnProperty(token, value);
            } catch (Throwable e) {
                Log.e(TAG, "Exception here");
            }
        }
        return ret;
    }

    /**
     * Internal function for setting several properties (by String[]) to MotVPN
     * AIDL.
     * 
     * @param mMotVPNBinder the binder
     * @param tokens the keys of properties
     * @param values values of properties
     * @return status code
     */
    private int setVpnProperties(IBinder mMotVPNBinder, String[] tokens, String[] values) {
        int ret = 1;

        if (null != mMotVPNBinder) {
            try {
                IMotVpnService mIMot =
                        IMotVpnService.Stub.asInterface(mMotVPNBinder);
                ret = mIMot.setVpnProperties(tokens, values);
            } catch (Throwable e) {
                Log.e(TAG, "Exception here");
            }
        }
        return ret;
    }

    /**
     * Internal function for setting a VPN connection status to MotVPN AIDL.
     * 
     * @param mMotVPNBinder the binder
     * @param status the VPN connection status
     * @return status code
     */
    private int setVpnStatus(IBinder mMotVPNBinder, String status) {
        int ret = 1;

        if (null != mMotVPNBinder) {
            try {
                IMotVpnService mIMot =
                        IMotVpnService.Stub.asInterface(mMotVPNBinder);
                ret = mIMot.setVpnStatus(status);
            } catch (Throwable e) {
                Log.e(TAG, "Exception here");
            }
        }
        return ret;
    }

    /**
     * Public function to learn the MotVPN Library version.
     * 
     * @return A String object stands for the MotVPN library version.
     */
    public String getMotVpnLibVersion() {
        return MOT_VPN_LIB_VER;
    }

    /**
     * Public function to set a single MotVPN property.
     * 
     * @param token the property key
     * @param value the value
     * @return status code: 4 for a wrong parameter, 1 on failure, 5 on time out
     */
    public int setVpnProperty(String token, String value) {
        int ret = 4;

        // Main-thread calls are rejected because ServiceConnection callbacks are delivered on the
        // main thread, so waiting there for the binder would never see it and would block for the
        // full 30 seconds.
        if ((token != null) && (value != null)) {
            // Cannot make a remote service call from the main thread
            if (isFromMainThreadCall())
            {
                ret = 1;
            } else {
                if (!isBeingBinded())
                    ret = 1;
                else
                {
                    if (isMotVpnServiceReady())
                    {
                        ret =
                                setVpnProperty(mMotVPNBinder, token, value);
                    } else {
                        ret = 5;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Public function to set several MotVPN properties.
     * 
     * @param tokens the property keys
     * @param values the values
     * @return status code: 4 for a wrong parameter, 1 on failure, 5 on time out
     */
    public int setVpnProperties(String[] tokens, String[] values) {
        int ret = 4;

        if ((tokens != null) && (values != null)) {
            // Cannot make a remote service call from the main thread
            if (isFromMainThreadCall())
            {
                ret = 1;
            } else {
                if (!isBeingBinded())
                    ret = 1;
                else
                {
                    if (isMotVpnServiceReady())
                    {
                        ret =
                                setVpnProperties(mMotVPNBinder, tokens, values);
                    } else {
                        ret = 5;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Public function to explicitly recycle the MotVpnManager instance.
     */
    public void destroySelf() {
        // After this, the next setter call binds again through isBeingBinded.
        if (isBinded) {
            unbindMotVpnService(mCon);
        }
        isBinded = false;
        mMotVPNBinder = null;
    }

    /**
     * Public function to inform the vpn connection status.
     * 
     * @param status VPN_IS_UP / VPN_IS_DOWN
     * @return status code: 4 for a wrong parameter, 1 on failure, 5 on time out
     */
    public int setVpnStatus(String status) {
        int ret = 4;

        // status must be non-null; any value other than VPN_IS_UP or VPN_IS_DOWN returns 4 without
        // contacting the service.
        if (status.equals(VPN_IS_UP) || status.equals(VPN_IS_DOWN)) {
            // Cannot make a remote service call from the main thread
            if (isFromMainThreadCall())
            {
                ret = 1;
            } else {
                if (!isBeingBinded())
                    ret = 1;
                else
                {
                    if (isMotVpnServiceReady())
                    {
                        ret =
                                setVpnStatus(mMotVPNBinder, status);
                    } else {
                        ret = 5;
                    }
                }
            }
        }

        return ret;
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // ///////////// Private functions which will be used only in
    // MotVpnManager.java ///////////
    // //////////////////////////////////////////////////////////////////////////////////////////////
    private boolean isMotVpnServiceReady() {
        // Polls every 200 ms up to MAX_TIMES times, and returns at once when the binder is already
        // set.
        int times = 0;

        // Wait for the service connection to deliver the binder
        while ((mMotVPNBinder == null) && (times < MAX_TIMES)) {
            times++;

            try {
                Thread.sleep(THREAD_SLEEP_TIME);
            } catch (InterruptedException e) {
                // An interrupt ends the wait and the interrupted status is restored.
                e.printStackTrace();
                Thread.currentThread().interrupt();
                break;
            }
        }

        return mMotVPNBinder != null;
    }

    private boolean isFromMainThreadCall() {
        Long currentThreadId = Thread.currentThread().getId();
        Long mainThreadId = Looper.getMainLooper().getThread().getId();

        return currentThreadId == mainThreadId;
    }

    /**
     * Synchronized so concurrent callers issue at most one bind; once bound, later calls return
     * true without binding again.
     */
    private synchronized boolean isBeingBinded() {
        boolean result = isBinded;

        if (!isBinded) {
            result = isBinded = bindMotVpnService(mCon);
        }

        return result;
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // ///////////// How do we get the binder from MotVPN Service
    // ///////////////////////////////
    // //////////////////////////////////////////////////////////////////////////////////////////////
    private ServiceConnection mCon = new ServiceConnection() {

        public synchronized void onServiceConnected(ComponentName className, IBinder binder) {
            mMotVPNBinder = binder;
        }

        public void onServiceDisconnected(ComponentName className) {
            // Cleared on disconnect, so later setters wait again for a new binder.
            mMotVPNBinder = null;
        }
    };
}
