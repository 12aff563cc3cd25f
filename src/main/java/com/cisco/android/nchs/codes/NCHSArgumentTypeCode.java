/*
 * Maps six argument type tags to byte codes 0 to 5. getOpCodeForCode keeps only the low byte of
 * the int before comparing, so 258 matches INT (code 2); an unmatched code returns null.
 */
package com.cisco.android.nchs.codes;

public enum NCHSArgumentTypeCode {
	BYTE(0),
	STRING(1),
	INT(2),
	BYTE_ARRAY(3),
	INT_ARRAY(4),
	BOOLEAN(5);
	
    private byte mCode;
	
	private NCHSArgumentTypeCode(int code) {
		mCode = (byte) (code & 0xFF);
	}
	
	public byte getCode() {
		return mCode;
	}
	public static NCHSArgumentTypeCode getOpCodeForCode(int code) {
		byte codeByte = (byte) (code & 0xFF);
		for(NCHSArgumentTypeCode item : NCHSArgumentTypeCode.values()) {
			if (item.getCode() == codeByte) {
				return item;
			}
		}
		return null;
	}
}
