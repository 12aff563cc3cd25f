/*
 * Operating modes as bit-flag values: each is a distinct power of two except None, which is 0, and
 * GetValue returns the flag.
 */
package com.cisco.anyconnect.vpn.jni;

/** Possible operating modes */
public enum OperatingMode {
	None(0),
	FIPS(1),
	StartBeforeLogon(2),
	EventModel(4),
	TrustedNetworkDetection(8),
	AlwaysOnVpn(16),
	NetworkIssue(32),
	Quarantined(64),
	AutomaticHeadendSelection(128),
	DisconnectAllowed(256),
	OnTrustedNetwork(2048);

	private int mValue;

	OperatingMode(int value) {
		mValue = value;
	}

	int GetValue() {
		return mValue;
	}
}
