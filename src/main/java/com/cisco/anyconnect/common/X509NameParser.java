/*
 * Breaks an X.509 principal's name string into ordered key/value pairs once, at construction, and
 * answers queries over that list. Parsing splits on commas, rejoining backslash-escaped ones, then
 * splits each piece on '='. It upper-cases the key, trims the value and hex-decodes values that
 * start with '#', dropping pieces that don't fit. getPairs, getPairsWithKey and getShortName all
 * read this list. With a null principal the list stays null and all three return null. DN_KEYS
 * separately maps recognised attribute keys to string resource ids.
 */
package com.cisco.anyconnect.common;

import com.cisco.anyconnect.vpn.android.R;

import java.security.Principal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * 
 * This class is built to parse a X509 Principal name and give back simple
 * objects to the caller.
 * 
 */
public class X509NameParser
{
	public static final String OID_COMMON_NAME = "CN";
	public static final String OID_STATE = "S";
	public static final String OID_STATE1 = "ST";
	public static final String OID_COUNTRY = "C";
	public static final String OID_LOCALITY = "L";
	public static final String OID_STREET = "STREET";
	public static final String OID_EMAIL_ADDRESS = "E";
	public static final String OID_EMAIL_ADDRESS_2 = "1.2.840.113549.1.9.1";
    public static final String OID_EMAIL_ADDRESS_3="EMAIL";
	public static final String OID_EMAIL_ADDRESS_4="EA";
    public static final String OID_EMAIL_ADDRESS_5="MAIL";
    public static final String OID_EMAIL_ADDRESS_6="EMAILADDRESS";
    public static final String OID_ORG_NAME = "O";
	public static final String OID_POSTAL_ADDRESS = "POSTALADDRESS";
	public static final String OID_POSTAL_CODE = "POSTALCODE";
	public static final String OID_USER_ID = "UID";
	public static final String OID_DOMAIN_COMPONENT = "DC";
	public static final String OID_ORG_UNIT = "OU";


    /**
     * LinkedHashMap keeps insertion order, so iteration yields keys in the order put below. The
     * state and email aliases share one resource id each.
     */
    public static final LinkedHashMap<String,Integer> DN_KEYS = new LinkedHashMap<String, Integer>();
    static
    {
        DN_KEYS.put(OID_COMMON_NAME, R.string.cert_cn_label);
        DN_KEYS.put(OID_STATE, R.string.cert_state_label);
        DN_KEYS.put(OID_STATE1, R.string.cert_state_label);
        DN_KEYS.put(OID_COUNTRY, R.string.cert_country_label);
        DN_KEYS.put(OID_LOCALITY, R.string.cert_locality_label);
        DN_KEYS.put(OID_STREET, R.string.cert_street_label);
        DN_KEYS.put(OID_EMAIL_ADDRESS, R.string.cert_email_address_label);
        DN_KEYS.put(OID_EMAIL_ADDRESS_2, R.string.cert_email_address_label);
        DN_KEYS.put(OID_EMAIL_ADDRESS_3, R.string.cert_email_address_label);
        DN_KEYS.put(OID_EMAIL_ADDRESS_4, R.string.cert_email_address_label);
        DN_KEYS.put(OID_EMAIL_ADDRESS_5, R.string.cert_email_address_label);
        DN_KEYS.put(OID_EMAIL_ADDRESS_6, R.string.cert_email_address_label);
        DN_KEYS.put(OID_ORG_NAME, R.string.cert_org_name_label);
        DN_KEYS.put(OID_ORG_UNIT, R.string.cert_org_unit_label);
        DN_KEYS.put(OID_DOMAIN_COMPONENT, R.string.cert_domain_component_label);
        DN_KEYS.put(OID_USER_ID, R.string.cert_user_id_label);
        DN_KEYS.put(OID_POSTAL_ADDRESS, R.string.cert_postal_address_label);
        DN_KEYS.put(OID_POSTAL_CODE, R.string.cert_postal_code_label);
    }

	private final Principal mPrincipal;
	/**
	 * Stays null when the principal is null; otherwise it is built once in the constructor.
	 */
	private ArrayList<X509CertificateDNMapping> mPairs;

	public X509NameParser(Principal principal)
	{
		mPrincipal = principal;
		// Parsing runs eagerly, so the principal's name is read only here.
		parsePrincipal();
	}

	private void parsePrincipal()
	{
		if (null != mPrincipal)
		{
			final String principalString = mPrincipal.getName();
			mPairs = new ArrayList<X509CertificateDNMapping>();

			// Get a list of the individual pairs
			// i.e. format is <key>=<value>, <key>=<value>...
			List<String> pairStringList = splitOnCommas(principalString);
			// parse each pair into a
			// X509CertificateDNMapping object
			for (String pairString : pairStringList)
			{
				// Splitting on every '=' means a value containing '=' gives more than two parts
				// and is skipped. "CN=" gives one part because split drops trailing empty strings,
				// so it is skipped too.
				String[] pair = pairString.split("=");
				
				// If the principal does not contain key-value pairs, don't parse it
                if (2 != pair.length)
                {
                	continue;
                }
                
				// Keys are stored upper-case, so exact-match lookups such as getPairsWithKey need
				// upper-case keys like "CN".
				String key = pair[0].trim().toUpperCase();
				String value = pair[1].trim();
				
				// values starting with '#' are hex-encoded
				if (value.startsWith("#"))
				{
					// A lone "#" leaves an empty string, which decodes to null, so that pair is
					// dropped.
					value = decodeHexString(value.substring(1));
					
					// skip this pair if we could otherwise not decode it
					if (value == null)
					{
						continue;
					}
				}
											
				mPairs.add(new X509CertificateDNMapping(key, value));
			}
		}
	}

	
	// decode a hex string into a regular string
	// e.g. 
	// "41424320636572742031" -> "ABC cert 1"
	// "414243434552" -> "ABCCER"
	public static String decodeHexString(final String hexString) 
	{
		String stringOut = null;
		
	    try 
	    {
	    	// Empty or odd-length input returns null; for example "414", of length 3, gives null.
	    	if (hexString != null && hexString.length() > 0 && hexString.length()%2 == 0) 
	        {
	            int byteLengthOut = hexString.length() / 2;
	            StringBuffer b = new StringBuffer(byteLengthOut);
	            
	            int offset = 0;
	            
	            for (int i = 0; i < byteLengthOut; i++) 
	            {
	                String hex = hexString.substring(offset, offset + 2); // extract one byte's worth
	                offset += 2;
	                
	                // Each two-character slice is parsed as a base-16 value from 0 to 255. A
	                // non-hex slice throws NumberFormatException, and the whole result is then
	                // null.
	                char newChar = (char) Integer.parseInt(hex, 16);
	                
	                // only append if it's a normal character
	                if ( newChar >= 32 && newChar < 128)
	                {
	                	b.append(newChar);
	                }
	            }
	            
	            stringOut = b.toString();
	        }
	    } 
	    catch (NumberFormatException ignore) 
	    {
	    	// not a valid hex string
	    }

	    return stringOut;
	}
		
	public ArrayList<X509CertificateDNMapping> getPairs()
	{
		return mPairs;
	}

	/**
	 * Builds a new list on each call using exact string comparison, and returns null when no pairs
	 * were parsed.
	 */
	public ArrayList<X509CertificateDNMapping> getPairsWithKey(final String key)
	{
		ArrayList<X509CertificateDNMapping> value = null;

		if (mPairs != null)
		{
			value = new ArrayList<X509CertificateDNMapping>();
			for (X509CertificateDNMapping mapping : mPairs)
			{
				if (mapping.getKey().equals(key))
				{
					value.add(mapping);
				}
			}
		}
		return value;
	}

	// splits on commas, rejoining tokens whose comma was escaped with a backslash
	private List<String> splitOnCommas(final String principalString)
	{
		List<String> result = new LinkedList<String>();
		// StringTokenizer skips empty tokens, so ",," contributes nothing between the commas.
		StringTokenizer st = new StringTokenizer(principalString, ",");
		while (st.hasMoreTokens())
		{
			String curr = st.nextToken();
			// Trace: "CN=a\, b,O=c" tokenizes to "CN=a\", " b" and "O=c". The first ends in a
			// backslash, so it is joined to "CN=a\, b", keeping the backslash in the value.
			while (curr.endsWith("\\"))
			{
				if (st.hasMoreTokens())
				{
					curr += "," + st.nextToken();
				}
				else
				{
					// If the final token still ends in a backslash, the whole accumulated piece is
					// discarded.
					curr = null; // dropped a value
					break;
				}
			}
			if (curr != null)
			{
				result.add(curr);
			}
		}
		return result;
	}
	

	/**
	 * The first CN wins outright. Otherwise the first OU is chosen, or else the first O.
	 */
	public String getShortName()
	{
		String shortName = null;
		String lastFound = "";

		if (mPairs != null)
		{

			for (X509CertificateDNMapping item : mPairs)
			{
				final String key = item.getKey();
				if (OID_COMMON_NAME.equals(key))
				{
					shortName = item.getValue();
					break;
				}
				else if (OID_ORG_UNIT.equals(key)
						&& !OID_ORG_UNIT.equals(lastFound))
				{
					shortName = item.getValue();
					lastFound = OID_ORG_UNIT;
				}
				else if (OID_ORG_NAME.equals(key) && shortName == null)
				{
					shortName = item.getValue();
					lastFound = OID_ORG_NAME;
				}
			}
		}
		else
		{
			shortName = null;
		}

		return shortName;
	}
}
