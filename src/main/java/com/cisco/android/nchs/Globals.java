package com.cisco.android.nchs;

/** Global values used by the network component host service and related classes. */
public class Globals
{

	/** Name to use for the network component host service when writing debug logs. */
	public static final String NCHS_ENTITY_NAME = "NetworkComponentHostService";

	/** Common Name to expect in NCHS certificate. */
	public static final String NCHS_CERTIFICATE_COMMON_NAME = "Cisco Systems, Inc.";

	/** Name of local socket used by NCHS server. */
	public static final String NCHS_SERVER_SOCKET_NAME = "com.cisco.android.nchs";
 
	/** 
	 * Name of local socket used by NCHS server. to send NCSS events to the NCHS broadcaster
	 */
	public static final String NCSS_EVENT_BROADCAST_SERVER_SOCKET_NAME = 
			"com.cisco.android.ncss.broadcast";
	
	
	public static final String NCSS_SERVER_SOCKET_NAME = "com.cisco.android.ncss"; 
	/** Standard ENV property for determining where native binaries should be placed. */
	public static final String ENV_NATIVE_COMPONENT_DATA_DIR = "NATIVE_COMPONENT_DATA_DIR";

	/**
	 * Intent filter that should be advertised by services that receive notification
	 * when one of their associated network components is ready for use.
	 */
	public static final String NCHS_COMPONENT_SERVICE_READY_INTENT =
			"NCHS_COMPONENT_SERVICE_READY_INTENT";

	/**
	 * Extra key for package name for use with {@link #NCHS_COMPONENT_SERVICE_READY_INTENT}.
	 * @see Intent#getExtras()
	 * @see Bundle#getString(String)
	 */
	public static final String NCHS_COMPONENT_SERVICE_READY_KEY_PACKAGE_NAME = "package_name";

	/**
	 * Extra key for service name for use with {@link #NCHS_COMPONENT_SERVICE_READY_INTENT}.
	 * @see Intent#getExtras()
	 * @see Bundle#getString(String)
	 */
	public static final String NCHS_COMPONENT_SERVICE_READY_KEY_SERVICE_NAME = "service_name";

	public static final String NCHS_COMPONENT_STATE_UPDATED_INTENT =
			"NCHS_COMPONENT_STATE_UPDATED_INTNET";

	public static final String KEY_EXTRA_UPDATED_COMPONENT = "KEY_EXTRA_UPDATED_COMPONENT";

	/** Key for intent to use to launch EULA activity. */
	public static final String EULA_SHOW_INTENT =
			"com.cisco.anyconnect.vpn.android.EULA_SHOW_INTENT";

	public static final String NCHS_COMPONENT_ACTIVITY_REQUESTED_INTENT =
			"com.cisco.android.nchs.COMPONENT_ACTIVITY";

	/**
	 * Identifier value to use for NATIVE_COMPONENT_DATA_ID when an application notifies the
	 * NCHS that its parent directory should be used to store native code components.
	 */
	public static final String RESERVED_PROPERTY_KEY_NATIVE_COMPONENT_DATA_ID =
			"NATIVE_COMPONENT_DATA_ID";

	public static final String KEY_IPC_TARGET_SERVER = "KEY_IPC_TARGET_SERVER";

	public static final String NCHS_EXTERNAL_OPERATION_FAILED_INTENT =
			"com.cisco.android.nchs.NCHS_EXTERNAL_OPERATION_FAILED_INTENT";

	public static final String NCHS_EXTERNAL_OPERATION_COMPLETED_INTENT =
			"com.cisco.android.nchs.NCHS_EXTERNAL_OPERATION_COMPLETED_INTENT";

	/**
	 * This constant defines the maximum program-enforced depth that we will go when
	 * recursively deleting the contents of a directory.
	 */
	public static final int MAX_DELETE_DEPTH = 1000;

	public static final String KEY_EXTERNAL_ACTION = "proxy_action";
	public static final String ACTION_START_ACTIVITY = "start_activity";
	public static final String KEY_INTENT = "intent_key";
	public static final String KEY_INTENT_ACTION = "intent_action";
	public static final String KEY_INSTALLER_PACKAGE_ID = "packageID";

	public static final String ACTION_DELETE = "delete";
	public static final String ACTION_INSTALL = "install";

	public static final String ACTION_VPN_REVOKED = "com.cisco.android.nchs.VPN_REVOKED";

	/**
	 * Constant defining the ICS support service start intent.
	 */
	public static final String ICS_SUPPORT_SERVICE_START_INTENT =
			"com.cisco.anyconnect.vpn.android.support.ics.ICSSupportService";

}
