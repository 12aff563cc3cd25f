package com.cisco.anyconnect.vpn.android.service.helpers.uri;

/**
 * {@link ImportTypes} is an enumerator that produces constants representing
 * the content types supported for URI import.
 */

public enum ImportTypes {

	/**
	 * The pkcs12 import type is an envelope format used for distribution of 
	 * certificate and private key payload for supporting profile authentication.
	 */
    pkcs12,
    /**
     * The profile import type is an envelope format consumed by the application.
     */
	profile,
	/**
     * The localization import type is an envelope format consumed by the application.
     */
	localization;
	
	public static boolean isValid(String type) {
		
		for(ImportTypes tmp : ImportTypes.values()) {
			if(tmp.toString().equalsIgnoreCase(type)) {
				return true;
			}
		}
		
		return false;
	}
	
}
