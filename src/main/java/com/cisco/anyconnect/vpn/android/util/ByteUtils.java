package com.cisco.anyconnect.vpn.android.util;

public class ByteUtils {
	private static final String ENTITY_NAME = "ByteUtils";

	/*
	 * utility class never created only referenced through static methods
	 */
	private ByteUtils(){
		throw new IllegalAccessError( "ByteUtils class cannot be instantiated" );
	}

	/**
	 * Easily give yourself a hex string with no separators,
	 * Returned hex string is upper case
	 * @param bytes
	 * @return hex string, or null if bytes is null
	 */
	public static String bytesToHexString(byte[] bytes) {
		// An empty separator gives contiguous pairs, e.g. {0x0A, (byte)0xFF} -> "0AFF".
		return bytesToHexString(bytes, "");
	}

	/**
	 * @param bytes    often called the octet string
	 * @param separator e.g. colon or space - pass empty string if you want nothing between segments
	 * @return segmented hex string with separator characters in between
	 *         Returned string consists of upper case characters
	 */
	public static String bytesToHexString(byte[] bytes, String separator) {
		String hexString = null;
		int sepLen = 0;   // separator string length
		if (separator != null) {
			sepLen = separator.length();
		}
		if (bytes != null) {
			// The capacity is only a hint; it is 0 for an empty separator, and the buffer grows as
			// needed.
			StringBuffer sb = new StringBuffer(bytes.length * (sepLen * 2));
			String oneByteString;

			for (int i=0; i<bytes.length; i++) {
				// The separator goes only between bytes, never before the first, e.g. ":" gives
				// "0A:FF". A null separator acts like an empty one.
				if ((i != 0) && (sepLen != 0)) {  // sp before hexstring if sepstring not null
					sb.append(separator);
				}

				// Masking with 0xFF stops negative bytes sign-extending: (byte)-1 gives "FF", not
				// "FFFFFFFF".
				oneByteString = Integer.toHexString(0xFF & bytes[i]).toUpperCase();
				// Values below 0x10 print as one digit, e.g. 0x0A -> "A", so pad to "0A".
				if (oneByteString.length() < 2) {            // 1 digit bytes need leading 0
					sb.append("0");
				}
				sb.append(oneByteString);
			}
			hexString = sb.toString();
		}
		return hexString;
	}

	/**
	 * @param hexStr - must have even number of chars 0-9, a-f, A-F
	 * @return parsed bytes, or null if the input is null or invalid
	 */
	public static byte[] hexStringToBytes(String hexStr) {
		byte[] bytes = null;
		if (hexStr != null) {
			// Odd-length input is logged and returns null. An empty string gives a zero-length
			// array.
			if ((hexStr.length() % 2) != 0) {
				AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME, "uneven # of bytes" );
			} else {
				try {
					bytes = new byte[hexStr.length()/2];
					for (int i=0; i<bytes.length; i++) {
						// Any pair that is not hex throws NumberFormatException; the catch turns
						// the whole result into null. The cast keeps the low 8 bits: "FF" -> 255
						// -> -1.
						int val = Integer.valueOf(hexStr.substring(i*2,i*2+2), 16);
						bytes[i] = (byte) val;
					}
				} catch (Exception e) {
					AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME, "got exception parsing '" + hexStr + "': " + e.getMessage()  );
					bytes = null;
				}
			}
		}
		return bytes;
	}
}
