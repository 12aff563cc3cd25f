package com.cisco.android.nchs.aidl;

/**
 * Ordinals are sent over IPC, so reordering or inserting values changes what the other side
 * decodes.
 */
public enum NCHSNativeServiceState {
	STOPPED, 					/* Indicates the native service is stopped */
	STARTING, 					/* Indicates the native service is starting but has not yet completely started */
	STARTED						/* Indicates the native service is completely started */
	
}
