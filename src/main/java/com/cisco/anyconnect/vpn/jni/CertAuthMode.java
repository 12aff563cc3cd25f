package com.cisco.anyconnect.vpn.jni;

/** Certificate authentication modes. Travels by ordinal, so keep the order. */
public enum CertAuthMode {
	Automatic,
	Manual,
	Disabled
}
