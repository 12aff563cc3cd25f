package com.cisco.anyconnect.vpn.jni;

/** Possible VPN tunnel states, as reported by IVpnApiCB.StateCB. */
public enum VPNState {
	CONNECTED,
	CONNECTING,
	RECONNECTING,
	PAUSING,
	OPENPAUSED,
	DISCONNECTING,
	DISCONNECTED
}
