/*
 * Forwards VPN configuration and socket requests to a separate support service over the
 * IICSSupportService binder, turning each RemoteException into a logged false or null result.
 * startVpnService must come first: it starts and binds the service. The connection callback then
 * stores the proxy in mService and signals the IPC server thread that the request finished. Until
 * then mService is null, and only the two socket-creation methods check for that.
 * protect(FileDescriptor) duplicates the caller's descriptor to get an integer fd for the remote
 * call.
 */
package com.cisco.android.nchs.support;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.cisco.android.nchs.aidl.IICSSupportService;
import com.cisco.android.nchs.ipc.IPCServerThread;
import com.cisco.android.nchs.support.reflection.ICSApiReflection;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.FileDescriptor;
import java.io.IOException;

public class VpnBuilderWrapper
{
	private static final String ENTITY_NAME = "VpnBuilderWrapper";

	private Context mContext;
	/**
	 * Set by the connection callback on connect and cleared on disconnect; isVpnServiceStarted
	 * reports whether it is set.
	 */
	private IICSSupportService mService;

	/**
	 * Receives the completion signal for startVpnService, either at once when already connected or
	 * later from onServiceConnected.
	 */
	private IPCServerThread mIPCServer;

	/**
	 * Fields are assigned before the null check, but the exception still stops construction when
	 * either argument is null.
	 */
	public VpnBuilderWrapper(Context appcontext, IPCServerThread ipcServerInstance)
	{
		mContext = appcontext;
		mIPCServer = ipcServerInstance;

		if (mContext == null || mIPCServer == null)
		{
			throw new IllegalArgumentException("Invalid null args passed to vpnbuilderwrapper");
		}
	}

	/**
	 * Returns the service's answer, or false when the binder call fails; this call requires a
	 * connected service.
	 */
	public boolean addAddress(String address, int mask)
	{
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "addAddress: " + address);
		boolean result = false;
		try
		{
			result = this.mService.addAddress(address, mask);
		}
		catch (RemoteException e)
		{
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException", e);
		}

		return result;
	}

	public boolean addDnsServer(String address)
	{
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "addDnsServer: " + address);
		boolean result = false;
		try
		{
			result = this.mService.addDnsServer(address);
		}
		catch (RemoteException e)
		{
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException", e);
		}

		return result;
	}

	public boolean addRoute(String address, int mask)
	{
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "addRoute " + address);
		boolean result = false;
		try
		{
			result = this.mService.addRoute(address, mask);
		}
		catch (RemoteException e)
		{
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException", e);
		}

		return result;
	}

	public boolean addSearchDomain(String domain)
	{
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "addSearchDomain " + domain);
		boolean result = false;
		try
		{
			result = this.mService.addSearchDomain(domain);
		}
		catch (RemoteException e)
		{
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException", e);
		}

		return result;
	}

	/**
	 * Returns the tunnel descriptor from the service, or null when the remote call fails.
	 */
	public ParcelFileDescriptor establish()
	{
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "establish");

		ParcelFileDescriptor out = null;
		try
		{
			out = mService.establish();
		}
		catch (RemoteException e)
		{
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException", e);
		}

		return out;
	}

	/**
	 * Returns the service's intent, or null when the remote call fails.
	 */
	public Intent prepare(Context context)
	{
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "prepare");
		Intent result = null;
		try
		{
			result = this.mService.prepare();
		}
		catch (RemoteException e)
		{
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException", e);
		}

		return result;
	}

	/**
	 * Returns false when the dup fails, when no integer fd can be read (-1), or when the service
	 * refuses. Once created, the duplicate is closed on every path.
	 */
	public boolean protect(FileDescriptor fd)
	{
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "protect");
		boolean result = false;

		/*
		 * Duplicate the descriptor and hand its integer fd over to the
		 * support service to be protected.
		 */
		ParcelFileDescriptor fdInstance;
		fdInstance = ICSApiReflection.ParcelFileDescriptorReflector.dupFD(fd);
		if (null == fdInstance)
		{
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
					"dup failed");
		}
		else
		{
			int socket = ICSApiReflection.ParcelFileDescriptorReflector.getFD(fdInstance);
			if (-1 == socket)
			{
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
						"getFD failed");
			}
			else
			{
				result = protect(socket);
			}
			try
			{
				// Closed whether or not protection succeeded, because the remote call has already
				// returned by this point.
				fdInstance.close();
			}
			catch (IOException e)
			{
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "IOException", e);
			}
		}

		return result;
	}

	public ParcelFileDescriptor CreateStreamSocket()
	{
		ParcelFileDescriptor result = null;
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "createStreamSocket ");

		// Returns null without calling through while the service is not yet connected.
		if (null == mService)
		{
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
					"mService was null when trying to create a TCP socket");
			return result;
		}

		try
		{
			result = mService.createStreamSocket();
		}
		catch (RemoteException e)
		{
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
					"RemoteException", e);
		}

		return result;
	}

	public ParcelFileDescriptor CreateDatagramSocket()
	{
		ParcelFileDescriptor result = null;
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "createDatagramSocket ");

		if (null == mService)
		{
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
					"mService was null when trying to create a UDP socket");
			return result;
		}

		try
		{
			result = mService.createDatagramSocket();
		}
		catch (RemoteException e)
		{
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
					"RemoteException", e);
		}

		return result;
	}

	/**
	 * Sends the raw integer descriptor across the binder; the public overload keeps ownership of
	 * the duplicate and closes it afterwards.
	 */
	private boolean protect(int socket)
	{
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "protect");
		boolean result = false;
		try
		{
			result = this.mService.protect(socket);
		}
		catch (RemoteException e)
		{
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException", e);
		}

		return result;
	}
	
	public boolean setConfigureIntent(PendingIntent intent) {
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "setConfigureIntent");
		boolean result = false;
		try {
			result=this.mService.setConfigureIntent(intent);
		} catch (RemoteException e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException", e);
		}
		return result;
	}	
	public boolean setMtu(int mtu) {
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "setMtu");
		boolean result = false;
		try {
			result=this.mService.setMtu(mtu);
		} catch (RemoteException e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException", e);
		}
		return result;
	}
    public boolean setSession(String session) {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "setSession");
        boolean result = false;
        try {
            result=this.mService.setSession(session);
        } catch (RemoteException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException", e);
        }
        return result;
    }
	/**
	 * Returns true when the service is already bound, or when both startService and bindService
	 * succeed. In the second case the connection and its completion signal arrive later through
	 * mServiceConnection, so true does not yet mean mService is set.
	 */
	public boolean startVpnService()
	{
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "startVpnService");

		boolean result = true;
		if (mService != null)
		{
			// if the service is started, notify the waiting thread that this
			// operation completed
			mIPCServer.signalRequestedOperationCompleted(true);
		}
		else
		{
			Intent startIntent = new Intent(
					"com.cisco.anyconnect.vpn.android.support.ics.ICSSupportService");

			// start the service
			ComponentName cn = mContext.startService(startIntent);
			// A null ComponentName means no matching service was started, so no bind is tried. The
			// later bind passes flag 0, without BIND_AUTO_CREATE, and so relies on this
			// startService having created the service.
			if (cn == null)
			{
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
						"could not start support service");
				result = false;
			}
			else
			{
				// bind to service
				if (!mContext.bindService(startIntent, mServiceConnection, 0))
				{
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
							ENTITY_NAME, "could not bind to support service");
					result = false;
				}

			}
		}

		return result;
	}

	public boolean isVpnServiceStarted()
	{
		return mService != null;
	}

	/**
	 * Android runs these callbacks on the application's main thread. A connect publishes the proxy
	 * and signals the waiting IPC request; a disconnect only clears mService, so
	 * isVpnServiceStarted turns false.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onServiceConnected");
			mService = IICSSupportService.Stub.asInterface(service);
			mIPCServer.signalRequestedOperationCompleted(true);
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			mService = null;
		}
	};
}
