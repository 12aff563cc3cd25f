/*
 * Lists the ten standard extended-key-usage purposes under the 1.3.6.1.5.5.7.3 arc, pairing each
 * short name with its dotted OID string.
 */
package com.cisco.android.nchs.support;

/*
 * Enhanced Key Use table, hardcoded.
 */
public enum X509EnhancedKeyUse
{

    SERVER_AUTH("serverAuth", "1.3.6.1.5.5.7.3.1"),

    CLIENT_AUTH("clientAuth", "1.3.6.1.5.5.7.3.2"),

    CODE_SIGN("codeSign", "1.3.6.1.5.5.7.3.3"),

    EMAIL_PROTECT("emailProtect", "1.3.6.1.5.5.7.3.4"),

    IPSEC_END_SYS("ipsecEndSystem", "1.3.6.1.5.5.7.3.5"),

    IPSEC_TUNNEL("ipsecTunnel", "1.3.6.1.5.5.7.3.6"),

    IPSEC_USER("ipsecUser", "1.3.6.1.5.5.7.3.7"),

    TIMESTAMP("timeStamp", "1.3.6.1.5.5.7.3.8"),

    OCSP_SIGN("OCSPSign", "1.3.6.1.5.5.7.3.9"),

    DVCS("dvcs", "1.3.6.1.5.5.7.3.10");

    private String mOid = "";
    private String mName = "";

    /**
     * Parameters come in (name, oid) order, the reverse of the field declarations above.
     */
    X509EnhancedKeyUse(String name, String oid)
    {
        mOid = oid;
        mName = name;
    }

    public String getOid()
    {
        return (mOid);
    }

    public String getName()
    {
        return (mName);
    }

    /**
     * Formats the name followed by the OID in parentheses, e.g. SERVER_AUTH gives
     * "serverAuth(1.3.6.1.5.5.7.3.1)".
     */
    public String toString()
    {
        return (mName + "(" + mOid + ")");
    }
}
