package com.cisco.anyconnect.vpn.jni;

/** A certificate held in one of the managed stores. */
public class ManagedCertInfo {
	/** DER encoding of the certificate */
	public byte[] derBlob;
	public String id;
	public String group;
	public int certType;
	public int certProperty;

	public ManagedCertInfo() {
	}
}
