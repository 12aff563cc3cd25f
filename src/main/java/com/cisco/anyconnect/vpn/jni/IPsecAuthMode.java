/*
 * Lists IPsec authentication modes and exposes their display strings by ordinal index, plus a
 * fixed subset offered as available choices.
 */
package com.cisco.anyconnect.vpn.jni;

/** Possible IPsec authentication modes */
public enum IPsecAuthMode {
	USER_AUTH_UNKNOWN,
	USER_AUTH_SSL_MACHINE_STORE_CERT,
	USER_AUTH_IKE_PSK,
	USER_AUTH_IKE_RSA,
	USER_AUTH_IKE_EAP_MD5,
	USER_AUTH_IKE_EAP_MSCHAPv2,
	USER_AUTH_IKE_EAP_GTC,
	USER_AUTH_IKE_EAP_ANYCONNECT;

	/**
	 * This subset uses the toString display strings, in an order different from declaration;
	 * static initializers run after every constant exists, so toString works here.
	 */
	private static String [] mAvailableModes = {
		USER_AUTH_IKE_EAP_ANYCONNECT.toString(),
		USER_AUTH_IKE_RSA.toString(),
		USER_AUTH_IKE_EAP_GTC.toString(),
		USER_AUTH_IKE_EAP_MD5.toString(),
		USER_AUTH_IKE_EAP_MSCHAPv2.toString()
	};
	private static String [] mModes = new String[IPsecAuthMode.values().length];

	static {
		int i = 0;
		for (IPsecAuthMode mode : IPsecAuthMode.values()) {
			mModes[i++] = mode.toString();
		}
	}

    /**
     * Only five modes have a display string. USER_AUTH_UNKNOWN, the SSL machine-store mode and
     * IKE-PSK map to an empty string, so mModes holds empty entries at their ordinals.
     */
    @Override public String toString() {
        return (USER_AUTH_IKE_EAP_ANYCONNECT == this ? "EAP-AnyConnect" : (USER_AUTH_IKE_RSA == this ? "IKE-RSA" : 
            (USER_AUTH_IKE_EAP_GTC == this ? "EAP-GTC" : (USER_AUTH_IKE_EAP_MD5 == this ? "EAP-MD5" : 
                (USER_AUTH_IKE_EAP_MSCHAPv2 == this ? "EAP-MSCHAPv2" : "")))));
    }

	public static String [] getStringValues() {
		return mModes;
	}

	public static String [] getAvailableStringValues() {
		return mAvailableModes;
	}

	public static String getStringValue(int index) {

		String[] values = getStringValues();
		if (values.length > index) return values[index];
		return null;
	}
}
