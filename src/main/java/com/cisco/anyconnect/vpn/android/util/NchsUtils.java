/*
 * Static helpers around the NCHS AIDL interface. The query and notification methods need a binder
 * the caller already holds and return or log the result at once. ShutdownService and
 * SetLaunchAtBootup instead bind their own connection, make one call in onServiceConnected and
 * unbind in every path, so they return before the work is done. AdjustVpnNotificationDisplay looks
 * up this app's component state with getNativeComponentState and turns the VPN notification on or
 * off with SetDisplayNotification. Failures are logged rather than thrown; the two null-argument
 * checks are the exception.
 */
package com.cisco.anyconnect.vpn.android.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.cisco.android.nchs.NetworkComponentHostService;
import com.cisco.android.nchs.aidl.INetworkComponentHostService;
import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.aidl.NCHSReturnCodeParcel;
import com.cisco.android.nchs.aidl.NCHSState;
import com.cisco.android.nchs.aidl.NativeComponentInfo;
import com.cisco.android.nchs.permissions.Prerequisites;
import com.cisco.anyconnect.vpn.android.ui.preferences.NchsPersistenceManager;

public final class NchsUtils 
{
	 private final static String ENTITY_NAME = "NchsUtils";	    
	 
	    /*
	     * avoid that this class can be instantiated 
	     */
	    private NchsUtils()
	    {
	        // Throwing here also stops creation through reflection, which can reach the private
	        // constructor.
	        throw new IllegalAccessError("this class cannot be instantiated");
	    }

	    /**
	     * isNativeComponentInstalled
	     * @param nchs NCHS interface
	     * @param id package name of the component to look for
	     * @return true if installed false otherwise
	     */
	    public static boolean isNativeComponentInstalled (
	            INetworkComponentHostService nchs,
	            String id)
	    {
	    	// Stays false for any result code other than completed, and is also what a
	    	// RemoteException returns.
	    	boolean installed = false;

	    	// Null inputs throw rather than return false, so callers must check for them first.
	    	if (null == nchs || null == id)
	    		throw new IllegalArgumentException("Unexpected null inputs");

	    	NCHSReturnCodeParcel ret = null;

	    	try
	    	{
	    		ret = nchs.IsNetworkComponentInstalled(id);
	    	}
	    	catch (RemoteException e)
	    	{
	    		AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, NchsUtils.ENTITY_NAME, "Remote Exception occurred in NCHS aidl call.", e);
	    		// A failed remote call reads the same as "not installed"; callers cannot tell the
	    		// two apart.
	    		return installed;
	    	}

	    	// ret is used without a null check, so the service is expected to always return a
	    	// parcel.
	    	if (NCHSReturnCode.RESULT_OPERATION_COMPLETED == ret.getCode())
	    	{
	    		installed = true;
	    	}

	    	return installed;
	    }

	    /**
	     * Same pattern as isNativeComponentInstalled: only RESULT_OPERATION_COMPLETED counts as
	     * supported, and a RemoteException gives false.
	     */
	    public static boolean isDeviceSupported(INetworkComponentHostService nchs)
	    {
	    	boolean supported = false;

	    	if (null == nchs)
	    		throw new IllegalArgumentException("Unexpected null inputs");

	    	NCHSReturnCodeParcel ret = null;

	    	try
	    	{
	    		ret = nchs.IsDeviceSupported();
	    	}
	    	catch (RemoteException e)
	    	{
	    		AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, NchsUtils.ENTITY_NAME, "Remote Exception occurred in NCHS aidl call.", e);
	    		return supported;
	    	}

	    	if (NCHSReturnCode.RESULT_OPERATION_COMPLETED == ret.getCode())
	    	{
	    		supported = true;
	    	}

	    	return supported;

	    }

	    /**
	     * A null nchs is logged and ignored; context is used without a check, so it must be
	     * non-null. ntype names which notification to switch.
	     */
	    public static void SetDisplayNotification(INetworkComponentHostService nchs, Context context, String ntype, boolean enable)
	    {
	    	if (null == nchs)
	    	{
	    		AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, NchsUtils.ENTITY_NAME, "Unexpected null NCHS");
	    		return;
	    	}

	        try {
				String packageId = context.getPackageName();
				// The app's package name tells the service whose notifications to change.
				NCHSReturnCode result = nchs.SetDisplayNotifications(packageId, ntype, enable).getCode();
				if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != result) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, NchsUtils.ENTITY_NAME, "failed to SetDisplayNotifications: "+result );
				}
			} catch (RemoteException e) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, NchsUtils.ENTITY_NAME, "got RemoteException trying to SetDisplayNotifications", e);
			}
	    }

	    /**
	     * Asynchronous: the shutdown request is sent only once the bind completes, so the given
	     * context must still be valid at that point.
	     */
	    public static void ShutdownService(final Context context, final String message)
	    {
	    	if (null == context)
	    	{
	    		AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, NchsUtils.ENTITY_NAME, "ShutdownService: no context");
	    		return;
	    	}
	    	// create a ServiceConnection object to receive a callback when the connection to the remote service
	    	// goes active
	        ServiceConnection nchsConnection = new ServiceConnection() {
	            // Called by the framework once the bind succeeds; this is the only place the
	            // shutdown call is made.
	            @Override
    		    public void onServiceConnected(ComponentName className, IBinder service) {
    		       // get instance of the Binder producing its ILocalService to convert it to local invocation
    			   INetworkComponentHostService nchs = INetworkComponentHostService.Stub.asInterface(service);
    		       if (null == nchs)
    		       {
    		    	   AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, NchsUtils.ENTITY_NAME, "failed to get NCHS interface.");
    		    	   // Unbinding even when no interface was obtained releases the connection
    		    	   // that bindService opened.
    		    	   context.unbindService(this);
    		    	   return;
    		       }
    		       else {
	    		       try {
	    		    	   NCHSReturnCode result = nchs.ShutdownService(context.getPackageName(), message).getCode();
	    					if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != result)
	    						AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, NchsUtils.ENTITY_NAME, "failed to shutdown NCHS: "+result);
	    			   } catch (RemoteException e) {
	    				   AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, NchsUtils.ENTITY_NAME, "got RemoteException trying to shutdown NCHS", e);
	    			   } finally {
	    				   // The finally block unbinds whether the call completes, returns a
	    				   // failure code or throws, so each connection is released exactly once
	    				   // here.
	    				   context.unbindService(this);
	    			   }
    		       }
    		    }
            @Override
    		    public void onServiceDisconnected(ComponentName className) {
            	   AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, NchsUtils.ENTITY_NAME, "lost NCHS service");
            	   // A lost connection also unbinds, so the ServiceConnection does not stay
            	   // registered.
            	   context.unbindService(this);
		    		}
    		};
    		// The interface class name is the intent action, and BIND_AUTO_CREATE starts the
    		// service if it is not running.
    		boolean status = context.bindService(new Intent(INetworkComponentHostService.class.getName()), nchsConnection, Context.BIND_AUTO_CREATE);
		    // A false result means onServiceConnected will never run, so no shutdown happens.
		    if (!status) {
		    	AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, NchsUtils.ENTITY_NAME, "failed to bind to NCHS service");
		    }
	    }

	    /**
	     * Synchronous and needs no binding: the value is read through a static
	     * NetworkComponentHostService call using this app's files directory path.
	     */
	    public static boolean GetLaunchAtBootup(Context context)
	    {
	    	return NetworkComponentHostService.GetLaunchAtBootup(context.getFilesDir().getAbsolutePath());
	    }

	    /**
	     * Asynchronous counterpart to GetLaunchAtBootup: the "BootLaunch" property is written
	     * through NchsPersistenceManager only after a bind completes.
	     */
	    public static void SetLaunchAtBootup(final Context context, final boolean value)
	    {
	    	if (null == context)
	    	{
	    		AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, NchsUtils.ENTITY_NAME, "SetLaunchAtBootup: no context");
	    		return;
	    	}
	    	// create a ServiceConnection object to receive a callback when the connection to the remote service
	    	// goes active
	        ServiceConnection nchsConnection = new ServiceConnection() {
	            @Override
    		    public void onServiceConnected(ComponentName className, IBinder service) {
    		       // get instance of the Binder producing its ILocalService to convert it to local invocation
    			   INetworkComponentHostService nchs = INetworkComponentHostService.Stub.asInterface(service);
    		       if (null == nchs)
    		       {
    		    	   AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, NchsUtils.ENTITY_NAME, "failed to get NCHS interface.");
    		    	   context.unbindService(this);
    		       }
    		       else
    		       {
	    		       // With no catch, an exception from the persistence manager still passes up,
	    		       // but only after finally has unbound.
	    		       try {
	    		    	   NchsPersistenceManager persistMgr = new NchsPersistenceManager(context.getPackageName(), nchs);
	                       persistMgr.SetBooleanProperty("BootLaunch", value);
	    			   } finally {
	    				   context.unbindService(this);
	    			   }
    		       }
    		    }
            @Override
    		    public void onServiceDisconnected(ComponentName className) {
		    		   context.unbindService(this);
		    		}
    		};
    		boolean status = context.bindService(new Intent(INetworkComponentHostService.class.getName()), nchsConnection, Context.BIND_AUTO_CREATE);
		    if (!status) {
		    	AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, NchsUtils.ENTITY_NAME, "SetLaunchAtBootup: failed to bind to NCHS service");
		    }
	    }

	    /**
	     * Scans every component the service reports and returns the state of the first one whose
	     * package name matches this app.
	     */
	    private static NCHSState getNativeComponentState(Context context, INetworkComponentHostService nchs)
	    {
	        try
	        {
	            NativeComponentInfo[] infoList = nchs.GetAllComponentInfo();
	            for (NativeComponentInfo info : infoList)
	            {
	                if (info.getPackageName().equals(context.getPackageName()))
	                    return info.getState();
	            }
	        }
	        catch (RemoteException e)
	        {
	        	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, e.toString());
	        }

	        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Did not find NativeComponentInfo for " + context.getPackageName());
	        // Both a missing entry and a RemoteException end here, so an unknown state is treated
	        // as IDLE by AdjustVpnNotificationDisplay.
	        return NCHSState.IDLE;
	    }
	    /**
	     * Decision table: ACTIVE with HAVE_AVF_PRIVS hides the notification; IDLE with no SCEP in
	     * progress hides it; IDLE during SCEP, ACTIVE without those privileges, or any other state
	     * shows it.
	     */
	    public static void AdjustVpnNotificationDisplay(Context context, INetworkComponentHostService nchs, Prerequisites.Permissions runningMode, boolean isScepInProgress)
	    {
	    	if (null == nchs)
	    	{
	    		AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, NchsUtils.ENTITY_NAME, "Unexpected null NCHS");
	    		return;
	    	}

	        NCHSState nchsState = getNativeComponentState(context, nchs);

	        if ((NCHSState.ACTIVE == nchsState) && (Prerequisites.Permissions.HAVE_AVF_PRIVS == runningMode))
	    	{
	    		NchsUtils.SetDisplayNotification(nchs, context, "AnyConnect", false);
	    	}
	    	else if (NCHSState.IDLE == nchsState && isScepInProgress == false)
	    	{
	    		NchsUtils.SetDisplayNotification(nchs, context, "AnyConnect", false);
	    	}
	    	else
	    	{
	    		NchsUtils.SetDisplayNotification(nchs, context, "AnyConnect", true);
	    	}
	 }
}
