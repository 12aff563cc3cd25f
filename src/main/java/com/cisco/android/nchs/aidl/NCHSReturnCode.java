/*
 * Gives each result a one-byte code and finds a result from an int by comparing only its low byte.
 */
package com.cisco.android.nchs.aidl;

public enum NCHSReturnCode
{
	RESULT_OPERATION_COMPLETED(                 0xFF),
	RESULT_OPERATION_FAILED                    (0xFE),
	RESULT_OPERATION_ERROR                     (0xFD),
	RESULT_PERMISSION_DENIED                   (0xFC),
	RESULT_PRECONDITIONS_NOT_MET               (0xFB),
	RESULT_WAIT_FOR_COMPONENT_START            (0xFA),
	RESULT_OPERATION_TIMED_OUT                 (0xF9),
	RESULT_OPERATION_NOT_SUPPORTED             (0xF8),
	RESULT_OPERATION_BLOCKED                   (0xF7),
	RESULT_OPERATION_USER_CANCELLED            (0xF6),
	RESULT_OPERATION_ACCESS_APP_DATA           (0xF5);
	
	private byte mCode;
	private NCHSReturnCode(int code){
		// The cast sign-extends, so getCode returns negatives: 0xFF is stored as -1 and 0xF5 as
		// -11.
		mCode = (byte) (code & 0xFF);
	}
	
	public byte getCode() {
		return mCode;
	}
	
	/**
	 * Masking makes 255, -1 and 0x1FF all match RESULT_OPERATION_COMPLETED; a byte matching no
	 * constant, such as 0x00, returns null.
	 */
	public static NCHSReturnCode getOpCodeForCode(int code) {
		byte bc = (byte) (code & 0xFF);
		NCHSReturnCode ret = null;
		for(NCHSReturnCode val : NCHSReturnCode.values()) {
			if(val.getCode() == bc) {
				ret = val;
				break;
			}
		}
		return ret;
	}
}
