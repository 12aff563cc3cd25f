package com.cisco.anyconnect.vpn.jni;

/** Hints to the window manager sent with IVpnApiCB.WMHintCB. */
public enum WMHint {
	QUIT,
	OPEN,
	MINIMIZE
}
