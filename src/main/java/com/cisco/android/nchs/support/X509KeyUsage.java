/*
 * Static helpers that turn certificate key-usage data into display text and report whether the
 * key-usage or extended-key-usage extension is marked critical. Both criticality checks read the
 * certificate's critical extension OID set. Both lookup methods fall back to the raw input when
 * they know no label for it.
 */
package com.cisco.android.nchs.support;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Set;

public class X509KeyUsage {
    
    /**
     * These indices follow the bit order of the boolean array from X509Certificate.getKeyUsage,
     * from digitalSignature at 0 to decipherOnly at 8.
     */
    private static final int KU_DIGITAL_SIGNATURE=0;
    private static final int KU_NON_REPUDIATION=1;
    private static final int KU_KEY_ENCIPHERMENT=2;
    private static final int KU_DATA_ENCIPHERMENT=3;
    private static final int KU_KEY_AGREEMENT=4;
    private static final int KU_KEY_CERT_SIGN=5;
    private static final int KU_CRL_SIGN=6;
    private static final int KU_ENCIPHER_ONLY=7;
    private static final int KU_DECIPHER_ONLY=8;
    
    
    /*
     * Returns whether the key usage extension is marked critical in the certificate.
     */
    public static boolean kuIsCritical(X509Certificate cert)
    {
        boolean isCritical=false;
        // A null certificate, or one with no critical extensions (getCriticalExtensionOIDs returns
        // null), gives false.
        if ( cert != null)
        {
            Set<String> criticalSet = cert.getCriticalExtensionOIDs();
            if ( criticalSet != null) {
                isCritical = criticalSet.contains( KEY_USAGE);
            }                
        }
        return isCritical;
    }
    
    /*
     * Returns whether the extended key usage extension is marked critical in the certificate.
     */
    public static boolean ekuIsCritical(X509Certificate cert)
    {
        boolean isCritical=false;
        // Same null handling as kuIsCritical; only the OID looked up differs.
        if ( cert != null)
        {
            Set<String> criticalSet = cert.getCriticalExtensionOIDs();
            if ( criticalSet != null) {
                isCritical = criticalSet.contains( EXTENDED_KEY_USAGE);
            }                
        }
        return isCritical;
    }
        
    /**
     * Standard extension OIDs for key usage and extended key usage; as compile-time constants they
     * can be used by the methods declared above them.
     */
    private static final String KEY_USAGE = "2.5.29.15";
    private static final String EXTENDED_KEY_USAGE = "2.5.29.37";

    /**
     * Keys 0 to 8 only; any other index has no label here.
     */
    private static final HashMap<Integer, String> kuMapper = new HashMap<Integer, String>();
    static {
        kuMapper.put(KU_DIGITAL_SIGNATURE    , "Digital Signature");
        kuMapper.put(KU_NON_REPUDIATION      , "Non Repudiation");
        kuMapper.put(KU_KEY_ENCIPHERMENT     , "Key Encipherment");
        kuMapper.put(KU_DATA_ENCIPHERMENT    , "Data Encipherment");
        kuMapper.put(KU_KEY_AGREEMENT        , "Key Agreement");
        kuMapper.put(KU_KEY_CERT_SIGN        , "Certificate Sign");
        kuMapper.put(KU_CRL_SIGN             , "CRL Sign");
        kuMapper.put(KU_ENCIPHER_ONLY        , "Encipher Only");
        kuMapper.put(KU_DECIPHER_ONLY        , "Decipher Only");
    }
    
    /**
     * Covers the ten purposes in X509EnhancedKeyUse plus the two OIDs added below, with longer
     * display labels.
     */
    private static final HashMap<String, String> ekuMapper = new HashMap<String, String>();
    static{ 

        ekuMapper.put("1.3.6.1.5.5.7.3.1", "TLS Web Server Authentication");
        ekuMapper.put("1.3.6.1.5.5.7.3.2", "TLS Web Client Authentication");
        ekuMapper.put("1.3.6.1.5.5.7.3.3", "Code Signing");
        ekuMapper.put("1.3.6.1.5.5.7.3.4", "E-mail protection");
        ekuMapper.put("1.3.6.1.5.5.7.3.5", "IP Security End System");
        ekuMapper.put("1.3.6.1.5.5.7.3.6", "IP Security Tunnel Termination");
        ekuMapper.put("1.3.6.1.5.5.7.3.7", "IP Secrity User");
        ekuMapper.put("1.3.6.1.5.5.7.3.8", "Time Stamping");
        ekuMapper.put("1.3.6.1.5.5.7.3.9", "OCSP Signing  ");   // trailing spaces are intentional
        ekuMapper.put("1.3.6.1.5.5.7.3.10", "DVCS");

        // Microsoft-defined EFS OIDs
        ekuMapper.put("1.3.6.1.4.1.311.10.3.4", "Encrypted File System");
        ekuMapper.put("1.3.6.1.4.1.311.10.3.4.1", "Encrypted File System Recovery");
      
    }
    

    
    /**
     * An unknown OID comes back unchanged, e.g. "1.2.3" returns "1.2.3"; a null argument returns
     * null.
     */
    public static String ekuFromOIDtoString(String s)
    {
        String ret=ekuMapper.get(s);
        
        if(ret == null)
            ret = s;

        return ret;
    }
    
    /**
     * An index outside 0 to 8 returns its decimal text, e.g. 9 gives "9"; a null index throws
     * NullPointerException from index.toString().
     */
    public static String kuFromIndextoString( final Integer index)
    {
        String ret=kuMapper.get(index);
        
        if(ret == null)
            ret = index.toString();

        return ret;
    }
    
    
    
}
