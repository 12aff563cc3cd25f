/*
 * Stores and reads properties for one package through a remote host service, turning every typed
 * value into a string for the service. Each getter and setter takes the same path: if the service
 * reference is null it logs and falls back; otherwise it calls the remote get or set with the
 * package ID and key. Any return code other than RESULT_OPERATION_COMPLETED counts as failure, and
 * a RemoteException is logged, not thrown. Getters return the caller's default when the value
 * can't be fetched or parsed, and setters return true only on completion. Booleans are stored as
 * "true"/"false" and byte arrays through ByteUtils, so a value must be read back with the getter
 * of the same type.
 */
package com.cisco.anyconnect.vpn.android.ui.preferences;

import android.os.RemoteException;

import com.cisco.android.nchs.aidl.INetworkComponentHostService;
import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.aidl.StringBuilderParcel;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.ByteUtils;

public class NchsPersistenceManager implements IPersistenceManager {
	private static final String ENTITY_NAME = "NchsPersistenceManager";

	/**
	 * Passed as the first argument of every remote call, so the same key under a different package
	 * ID is a separate property.
	 */
	private final String mPackageId;
	/**
	 * May be null; every method checks it before any remote call and then returns the default or
	 * false.
	 */
	private final INetworkComponentHostService mNchs;
	
	/**
	 * The only two forms SetBooleanProperty writes and GetBooleanProperty accepts; since
	 * Boolean.toString gives lowercase, a stored "TRUE" or "yes" is not recognized.
	 */
	private static final String STRING_TRUE  = Boolean.TRUE.toString();
	private static final String STRING_FALSE = Boolean.FALSE.toString();
	
	public NchsPersistenceManager(String packageID, INetworkComponentHostService nchsService) 
	{
		mPackageId = packageID;
		mNchs = nchsService;
	}
	/**
	 * The defaultValue parameter doubles as the result and is replaced only on a completed call.
	 * For example, a failure code or a RemoteException both return the caller's own default
	 * unchanged.
	 */
	public String GetStringProperty(String key, String defaultValue)
	{
		if (null == mNchs) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
					"GetStringProperty: no persistence manager for key='" + key + "'");
			return defaultValue;
		}
		
		try {
			// Out-parameter that the remote call fills; its contents are read only when the call
			// reports completion.
			StringBuilderParcel valueParcel = new StringBuilderParcel();
			NCHSReturnCode result = mNchs.GetNetworkComponentProperty(mPackageId, key, valueParcel).getCode();
			if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != result) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
						"GetStringProperty: failed to get key='" + key + "': " + result);
			}
			else {
				defaultValue = valueParcel.getStringBuilder().toString();
			}
		} catch (RemoteException e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
					"GetStringProperty: got RemoteException getting key='" + key + "':", e);
		}
		
		return defaultValue;
	}

	/**
	 * Returns false when the service is missing, reports a non-completed code, or throws
	 * RemoteException, so callers can't tell these cases apart from the result.
	 */
	public boolean SetStringProperty(String key, String value) 
	{
		if (null == mNchs) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
					"SetStringProperty: no persistence manager for key='" + key + "'");
			return false;
		}
		
		boolean returnStatus = false;
		try {
			NCHSReturnCode result = mNchs.SetNetworkComponentProperty(mPackageId, key, value).getCode();
			if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != result) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
						"SetStringProperty: failed to get key='" + key + "': " + result);
			}
			else {
				returnStatus = true;
			}
		} catch (RemoteException e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
					"SetStringProperty: got RemoteException getting key='" + key + "':", e);
		}
		
		return returnStatus;
	}

	/**
	 * Unlike the other getters there is no early return on a null service; control falls through
	 * to the final return of the default.
	 */
	public boolean GetBooleanProperty(String key, boolean defaultValue) 
	{
		if (null == mNchs) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
					"GetBooleanProperty: no persistence manager for key='" + key + "'");
		}
		else {
			try {
				StringBuilderParcel valueParcel = new StringBuilderParcel();
				NCHSReturnCode result = mNchs.GetNetworkComponentProperty(mPackageId, key, valueParcel).getCode();
				if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != result) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
							"GetBooleanProperty: failed to get key='" + key + "': " + result);
				}
				else {
					String value = valueParcel.getStringBuilder().toString();
		            // compareTo equal to zero means an exact match. Any other stored text keeps
		            // the default and is only logged as unknown.
		            if ((STRING_TRUE.compareTo(value) == 0)) {
		            	defaultValue = true;
		            }
		            else if ((STRING_FALSE.compareTo(value) == 0)) {
		            	defaultValue = false;
		            }
		            else {
						AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
								"GetBooleanProperty: unknown value (" + value + ") for key='" + key + "'");
		            }
				}
			}
			catch (RemoteException e) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
						"GetBooleanProperty: got RemoteException getting key='" + key + "':", e);
			}
		}
        
        return defaultValue;

	}

	public boolean SetBooleanProperty(String key, boolean value) 
	{
		if (null == mNchs) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
					"SetBooleanProperty: no persistence manager for key='" + key + "'");
			return false;
		}
		
		boolean returnStatus = false;
		try {
			// Writes exactly one of the two strings GetBooleanProperty compares against, so a
			// value set here always reads back.
			String valueStr = (value ? STRING_TRUE : STRING_FALSE);
			NCHSReturnCode result = mNchs.SetNetworkComponentProperty(mPackageId, key, valueStr).getCode();
			if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != result) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
						"SetBooleanProperty: failed to get key='" + key + "': " + result);
			}
			else {
				returnStatus = true;
			}
		} catch (RemoteException e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
					"SetBooleanProperty: got RemoteException getting key='" + key + "':", e);
		}
		
		return returnStatus;
	}

	/**
	 * Reads the stored string and turns it back into bytes, returning the default on any failure.
	 */
	public byte[] GetBytesProperty(String key, byte[] defaultValue) 
	{
		if (null == mNchs) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
					"GetBytesProperty: no persistence manager");
			return defaultValue;
		}
		
		try {
			StringBuilderParcel valueParcel = new StringBuilderParcel();
			NCHSReturnCode result = mNchs.GetNetworkComponentProperty(mPackageId, key, valueParcel).getCode();
			if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != result) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
						"GetBytesProperty: failed to get key='" + key + "': " + result);
			}
			else {
				String value = valueParcel.getStringBuilder().toString();
				if (value == null) {
	                AppLog.logDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME,
	                		"GetBytesProperty: null value for key=" + key);
				}
				else {
					// ByteUtils.hexStringToBytes reverses the ByteUtils.bytesToHexString
					// conversion that SetBytesProperty applies before storing.
					defaultValue = ByteUtils.hexStringToBytes(value);
				}
			}
		} catch (RemoteException e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
					"GetBytesProperty: got RemoteException getting key='" + key + "':", e);
		}
		
		return defaultValue;
	}

	public boolean SetBytesProperty(String key, byte[] value) 
	{
		if (null == mNchs) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
					"SetBytesProperty: no persistence manager");
			return false;
		}
		
		boolean returnStatus = false;
		try {
			// The conversion runs inside the try block, but only RemoteException is caught, so any
			// other exception thrown here reaches the caller.
			String valueStr = ByteUtils.bytesToHexString(value);
			NCHSReturnCode result = mNchs.SetNetworkComponentProperty(mPackageId, key, valueStr).getCode();
			if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != result) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
						"SetBytesProperty: failed to get key='" + key + "': " + result);
			}
			else {
				returnStatus = true;
			}
		} 
		catch (RemoteException e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
					"SetBytesProperty: got RemoteException getting key='" + key + "':", e);
		}
		
		return returnStatus;
	}
}
