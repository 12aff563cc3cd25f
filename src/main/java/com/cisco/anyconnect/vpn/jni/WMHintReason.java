package com.cisco.anyconnect.vpn.jni;

/** Reason that accompanies a WMHint. */
public enum WMHintReason {
	UNKNOWN
}
