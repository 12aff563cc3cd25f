/*
 * Turns byte arrays into uppercase hex SHA-1 digests and produces random byte and string values
 * from one SecureRandom-drawn int. hashToHexString digests the input and passes the digest to
 * bytesToHexString; both random getters build on getRandomInt.
 */
package com.cisco.android.nchs.support;

import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Helper class to abstract out crypto algorithms.
 */
public class CryptoAlgorithms {
    
    private static final String ENTITY_NAME = "CryptoAlgorithms";

    static String hashToHexString(byte[] bytes) {
        String strHash = null;

        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.reset();

            md.update(bytes);
            byte[] hash = md.digest();

            strHash = bytesToHexString(hash);
        } catch (NoSuchAlgorithmException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "hashToHexString: failed to get SHA1 algorithm: " + e);
        } catch (NullPointerException ne) {
            // A null input array makes the digest update throw here, so the method logs it and
            // returns null.
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "hashToHexString: failed to update bytes: " + ne);
        }

        return strHash;
    }

    private static String bytesToHexString(byte[] raw) {
        String hashHex = null;
        if (raw != null) {
            StringBuffer sb = new StringBuffer(raw.length * 2);

            for (int i = 0; i < raw.length; i++) {
                // Masking with 0xFF maps the signed byte to 0-255, so -1 becomes "FF" rather than
                // a negative value; 10 gives "A" and is padded to "0A".
                String s = Integer.toHexString(raw[i] & 0xFF).toUpperCase(); // Hex
                if (s.length() < 2) {
                    sb.append("0");
                }
                sb.append(s);
            }
            hashHex = sb.toString();
        }
        return hashHex;
    }

    /**
     * Creates random bytes array.
     * 
     * @return the byte[] array
     */
    static byte[] GetRandomBytes() {
        // toByteArray gives the minimal two's-complement form, so the length varies; 255 becomes
        // {0x00, 0xFF}.
        BigInteger bigInt = BigInteger.valueOf(getRandomInt());
        return bigInt.toByteArray();
    }

    /**
     * Creates random string from a random integer.
     * 
     * @return the random string
     */
    static String GetRandomString() {
        return Integer.toString(getRandomInt());
    }

    /**
     * Generates random number
     * 
     * @return the integer
     */
    private static int getRandomInt() {
        // Random number generator
        Random generator = new SecureRandom();
        // Get the next random int
        int pick = Math.abs(generator.nextInt(Integer.MAX_VALUE));
        // The second draw uses the first value as its exclusive upper bound, so the result is
        // always below the first pick.
        pick = Math.abs(generator.nextInt(pick));
        return pick;
    }
}
