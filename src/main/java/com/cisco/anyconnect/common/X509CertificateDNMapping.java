package com.cisco.anyconnect.common;

/** One key=value pair of an X.509 distinguished name. */
public class X509CertificateDNMapping {
	private String mKey;
	private String mValue;

	public X509CertificateDNMapping(String key, String value) {
		mKey = key;
		mValue = value;
	}

	public String getKey() {
		return mKey;
	}

	public String getValue() {
		return mValue;
	}
}
