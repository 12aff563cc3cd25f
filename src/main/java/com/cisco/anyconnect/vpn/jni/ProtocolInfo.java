package com.cisco.anyconnect.vpn.jni;

/** Transport protocol details of the tunnel. */
public class ProtocolInfo {
	/** Whether this protocol carries the tunnel now */
	public boolean isActive;
	public String protocol;
	public String cipher;
	public String compression;
}
