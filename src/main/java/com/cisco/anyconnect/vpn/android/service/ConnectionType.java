package com.cisco.anyconnect.vpn.android.service;

/** Origin of a VpnConnection. Parcelled by ordinal, so keep the order. */
public enum ConnectionType {
	Manual,
	Profile_Imported
}
