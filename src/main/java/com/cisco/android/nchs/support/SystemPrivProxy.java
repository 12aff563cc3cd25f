/*
 * Routes privileged system-property writes to whichever of two system-support packages is
 * installed. The provider is chosen once, at construction, by probing PACKAGE_MAP in insertion
 * order. For MOTOROLA_SYSTEM_SERVICE the constructor creates a MotVpnManager. For
 * CISCO_SYSTEM_SERVICE it binds to ISystemSupportService and blocks, in bounded polls, until the
 * connection callback sets mServiceConnected. SetProperty then dispatches on mPrivProvider, and
 * Destroy releases whichever handle was acquired, after which SetProperty throws
 * IllegalStateException.
 */
package com.cisco.android.nchs.support;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;

import com.cisco.anyconnect.vpn.android.systemsupport.aidl.ISystemSupportService;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.motorola.vpn.ext.MotVpnManager;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SystemPrivProxy
{
    private static final String ENTITY_NAME = "SystemPrivProxy";

    private static final String MOTO_VPN_SUPPORT_PACKAGE = "com.motorola.vpn";
    private static final String CISCO_VPN_SUPPORT_PACKAGE = "com.cisco.anyconnect.vpn.android.systemsupport";

    /**
     * NO_PROVIDER is the state when neither package is installed; it makes SetProperty a logged
     * call that returns false.
     */
    private enum PrivilegeProvider { NO_PROVIDER, MOTOROLA_SYSTEM_SERVICE, CISCO_SYSTEM_SERVICE }
    // package name to provider enum map
    private static final Map<String, PrivilegeProvider> PACKAGE_MAP = new LinkedHashMap<String, PrivilegeProvider>();
    static {
        // LinkedHashMap keeps insertion order, so this package is probed first and wins when both
        // packages are installed.
        PACKAGE_MAP.put(CISCO_VPN_SUPPORT_PACKAGE, PrivilegeProvider.CISCO_SYSTEM_SERVICE);
        PACKAGE_MAP.put(MOTO_VPN_SUPPORT_PACKAGE, PrivilegeProvider.MOTOROLA_SYSTEM_SERVICE);
    }
    /**
     * Written only by detectProvider during construction and read by every later switch, so the
     * provider stays fixed for the object's lifetime.
     */
    private PrivilegeProvider mPrivProvider = PrivilegeProvider.NO_PROVIDER;
    private Context mContext;
    private MotVpnManager mMotorolaVpnManager;

    private ServiceConnection mCiscoServiceConnection;
    /**
     * Binder proxy set on the callback thread by onServiceConnected; it stays null if the bind
     * fails or times out, and SetProperty reports that as not connected.
     */
    private ISystemSupportService mSystemSupportService;
    /**
     * Guarded by this object's monitor: it is set and notified inside
     * synchronized(SystemPrivProxy.this) and read by the constructor's wait loop under the same
     * lock.
     */
    private boolean mServiceConnected;

    /**
     * The constructor re-checks the connection flag every 100 ms and gives up once more than 5000
     * ms have passed, so it waits about 50 times at most.
     */
    private static final long SERVICE_START_TIMEOUT_INTERVAL_MILLIS = 100;
    private static final long SERVICE_START_MAX_TIMEOUT_MILLIS = 5000;

    /**
     * Always returns true, so a vpn.status key in SetProperty is sent to setVpnStatus.
     */
    private boolean isVpnStatusApiPresent()
    {
        return true;
    }

    /**
     * Throws IllegalArgumentException on a null context. For the bound-service provider this call
     * can block the calling thread for about five seconds. A failed bind or a timeout is only
     * logged, and SetProperty then returns false.
     */
    public SystemPrivProxy(Context appContext)
    {
        if (appContext == null) { throw new IllegalArgumentException("Invalid null context"); }
        mContext = appContext;
        // Must run before the switch below, which branches on mPrivProvider.
        detectProvider();

        switch (mPrivProvider)
        {

            case MOTOROLA_SYSTEM_SERVICE:

                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                                       "Using Motorola system service for System privileges.");
                mMotorolaVpnManager = new MotVpnManager(appContext);
                break;

            case CISCO_SYSTEM_SERVICE:

                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                                       "Using Cisco system service for System privileges.");
                mCiscoServiceConnection = new ServiceConnection()
                {
                    @Override
                    public void onServiceConnected(ComponentName className, IBinder service)
                    {
                        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onServiceConnected");
                        mSystemSupportService = ISystemSupportService.Stub.asInterface(service);

                        // Locks the outer instance rather than the anonymous connection object, so
                        // notifyAll reaches the thread waiting in the constructor.
                        synchronized (SystemPrivProxy.this)
                        {
                            mServiceConnected = true;
                            // Support the multiple-waiting thread use case
                            SystemPrivProxy.this.notifyAll();
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName className)
                    {
                        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onServiceDisconnected");
                    }
                };

                // block until the service is connected
                Intent startIntent = new Intent(com.cisco.anyconnect.vpn.android.systemsupport.aidl.
                                                      ISystemSupportService.class.getName());
                // The monitor is held across bindService and the flag check. A callback that
                // arrives early therefore blocks until wait releases the lock, and its notifyAll
                // cannot be lost.
                synchronized (this)
                {
                    boolean ret = mContext.bindService(startIntent, mCiscoServiceConnection, Context.BIND_AUTO_CREATE);
                    if (!ret)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
                                               "failed to bind to System Support Service");
                        // This break leaves the whole switch and skips the wait loop, so
                        // mSystemSupportService stays null.
                        break;
                    }

                    final long startTime = System.currentTimeMillis();
                    for (;;)
                    {
                        // Checked before every wait, so a connection that completed while this
                        // thread held the lock is seen without sleeping.
                        if (mServiceConnected) { break; }

                        // wait releases the monitor and lets onServiceConnected take it; an
                        // interrupt is printed and the loop goes on to the timeout check.
                        try { wait(SERVICE_START_TIMEOUT_INTERVAL_MILLIS); }
                        catch (InterruptedException e) { e.printStackTrace(); }

                        // check for time-out
                        long currentTime = System.currentTimeMillis();
                        long elapsedTime = currentTime - startTime;
                        // A wall clock that moved backwards also counts as a timeout, because
                        // elapsedTime would be negative and never pass the limit. Example:
                        // startTime 1000, and after about 51 polls currentTime 6050 gives
                        // elapsedTime 5050 > 5000, so the loop ends.
                        if ((currentTime < startTime) || (elapsedTime > SERVICE_START_MAX_TIMEOUT_MILLIS))
                        {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                                   "Timeout waiting for support service to start.");
                            break;
                        }

                    }
                } //synchronized
                break;

            case NO_PROVIDER:
            default:
                break;
        }

    } //ctor

    // The system service bindings are not released on garbage collection; client code should call Destroy().
    public void Destroy()
    {
        // Releases only the handle for the chosen provider and nulls it; SetProperty treats that
        // null as its already-destroyed marker.
        switch (mPrivProvider)
        {
            case MOTOROLA_SYSTEM_SERVICE:

                mMotorolaVpnManager.destroySelf();
                mMotorolaVpnManager = null;
                break;

            case CISCO_SYSTEM_SERVICE:

                // Unbinding leaves mSystemSupportService as it was; SetProperty checks the nulled
                // connection instead.
                mContext.unbindService(mCiscoServiceConnection);
                mCiscoServiceConnection = null;
                break;

            case NO_PROVIDER:
            default:
                break;
        }

    }

    /**
     * Returns true only when the provider reports success: zero from MotVpnManager, or
     * RESULT_OPERATION_COMPLETED from the bound service. Failures, remote exceptions and
     * NO_PROVIDER are logged and give false.
     */
    public boolean SetProperty(String key, String value)
    {
        boolean result = false;

        switch (mPrivProvider)
        {
            case MOTOROLA_SYSTEM_SERVICE:

                // This path calls key.equals below, so key must be non-null for this provider.
                if (mMotorolaVpnManager == null)
                {
                    throw new IllegalStateException("invalid state - Destroy() already invoked");
                }

                // use "vpn.status" for VPN_UP/DOWN
                // use setVpnProperty() for VPN configuration info (address, DNS, ...)
                if (key.equals("vpn.status"))
                {
                    // set UP/DOWN status on VPN only if API is present
                    if (isVpnStatusApiPresent())
                    {
                        // Zero means success; any other code is logged with its value and leaves
                        // result false.
                        int motoStatus = mMotorolaVpnManager.setVpnStatus(value);
                        if (motoStatus != 0)
                        {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                                   "MotVpnManager.setVpnStatus error: returned " + motoStatus);
                        }
                        else
                        {
                            result = true;
                        }
                    }
                    else
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                                               "MotVpnManager.setVpnStatus not available, ignoring");
                        result = true;
                    }
                }
                else
                {
                    int motoStatus = mMotorolaVpnManager.setVpnProperty(key, value);
                    if (motoStatus != 0)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                               "MotVpnManager.setVpnProperty error: returned " + motoStatus);
                    }
                    else
                    {
                        result = true;
                    }
                }

                break;

            case CISCO_SYSTEM_SERVICE:

                if (mCiscoServiceConnection == null)
                {
                    throw new IllegalStateException("invalid state - Destroy() already invoked");
                }

                // The binder is non-null only if the constructor's wait saw the connection; after
                // a bind failure or timeout, calls end here with false.
                if (mSystemSupportService == null)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                           "System Support Service not connected");
                    break;
                }

                try
                {
                    com.cisco.anyconnect.vpn.android.systemsupport.aidl.AAVKReturnCodeParcel aavkRet =
                            mSystemSupportService.SetSystemProperty(key, value);
                    // Any code other than the completed constant is logged with its value and
                    // leaves result false.
                    if (com.cisco.anyconnect.vpn.android.systemsupport.aidl.AAVKReturnCode.RESULT_OPERATION_COMPLETED !=
                        aavkRet.getCode())
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                               "CiscoServiceConnect.SetSystemProperty returned " + aavkRet.getCode());
                    }
                    else
                    {
                        result = true;
                    }
                }
                catch (RemoteException e)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                           "Unexpected RemoteException in calling SetSystemProperty", e);
                }

                break;

            case NO_PROVIDER:

            default:
                AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
                                       "Unknown SystemPrivProxy service provider");
                break;
        }

        return result;
    } //SetProperty


    /**
     * The NameNotFoundException from getPackageInfo serves as the not-installed signal; flags 0
     * request no extra package details.
     */
    private boolean isPackageInstalled(String packageName)
    {
        boolean result = false;
        try
        {
            mContext.getPackageManager().getPackageInfo(packageName, 0);
            result = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            //not an error - just means the package is not installed
        }

        return result;
    }

    private void detectProvider()
    {
        // Reset first so that a miss on every package leaves NO_PROVIDER.
        mPrivProvider = PrivilegeProvider.NO_PROVIDER;
        for (Map.Entry<String, PrivilegeProvider> e : PACKAGE_MAP.entrySet())
        {
            if (isPackageInstalled(e.getKey()))
            {
                mPrivProvider = e.getValue();
                // Stops at the first installed package, so map order decides precedence.
                break;
            }
        }
    } // detectProvider
} // SystemPrivProxy
