/*
 * Lists the connection protocols and maps an ordinal index to its constant name.
 */
package com.cisco.anyconnect.vpn.jni;

/** Possible protocol types */
public enum ConnectProtocolType {
	Unknown,
	Ssl,
	Ipsec;

	private static String [] mTypes = new String[ConnectProtocolType.values().length];

	static {
		int i = 0;
		for (ConnectProtocolType type : ConnectProtocolType.values()) {
			mTypes[i++] = type.name();
		}
	}

	public static String [] getStringValues() {
		return mTypes;
	}

	public static String getStringValue(int index) {

		String[] values = getStringValues();
		// An index at or beyond the constant count yields null, so 2 gives "Ipsec" and 3 gives
		// null; a negative index throws ArrayIndexOutOfBoundsException.
		if (values.length > index) return values[index];
		return null;
	}
}
