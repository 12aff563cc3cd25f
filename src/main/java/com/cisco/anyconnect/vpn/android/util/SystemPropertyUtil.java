package com.cisco.anyconnect.vpn.android.util;

import java.lang.reflect.Method;

/**
 * Provides a clean and protected interface into specific android system properties
 * 
 *
 */
public class SystemPropertyUtil {
	private static final String ENTITY_NAME = "SystemPropertyUtil";

	//system status property
	public static final String VPN_STATUS = "vpn.status";
	public static final String VPN_STATUS_VALUE_CONNECTED = "ok";
	
	/**
	 * Reads a value from the system properties map through reflection on
	 * android.os.SystemProperties.
	 * 
	 * @param key property name
	 * @return the property value, or an empty string if it could not be read
	 * @throws IllegalArgumentException if key is null
	 */
	public static String get(String key) throws IllegalArgumentException{
		if(key == null)
			throw new IllegalArgumentException( "Invalid null key" );
		
		String retValue;
		
		try {
	        // android.os.SystemProperties is reached through reflection; its static get(String)
	        // ignores the receiver passed to invoke.
	        Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
	        Class[] paramTypes = {String.class};
	        
	        Method get = SystemProperties.getMethod("get", paramTypes);

	        Object[] params = {new String(key)};
	        retValue = (String)get.invoke( SystemProperties, params );
		} catch (Exception e) {
			AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME, "failed to get system property \"" + key + "\"", e );
			retValue = "";
		}
		
		return retValue;
	}
}
