package com.cisco.anyconnect.vpn.jni;

/** A connection entry, either from a profile or entered by the user. */
public class HostEntry {
	public String name;
	public String host;
	public String profileName;
	public String ikeIdentity;
	/** Hex string of the certificate hash, "" if none */
	public String certHash;
	public String certCommonName;
	public String userGroup;
	public CertAuthMode certificateAuthMode;
	public ConnectProtocolType protocol;
	public IPsecAuthMode IPsecureAuthMode;
	public boolean isProfileImported;
	/** Whether the entry should become the active connection once imported */
	public boolean activateOnImport;

	public HostEntry() {
	}
}
