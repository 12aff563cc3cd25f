package com.cisco.anyconnect.vpn.android.ui.helpers;

import com.cisco.anyconnect.vpn.jni.VPNStats;

/**
 * Statistics shown before the service has sent any: every text field holds
 * the given placeholder.
 */
public class DefaultVPNStats extends VPNStats
{
	public DefaultVPNStats(String placeholder)
	{
		state = placeholder;
		serverHostName = placeholder;
		timeConnected = placeholder;
		clientAddress = placeholder;
		clientAddressV6 = placeholder;
		serverAddress = placeholder;
		bytesSent = placeholder;
		bytesReceived = placeholder;
		packetsSent = placeholder;
		packetsReceived = placeholder;
		controlPacketsSent = placeholder;
		controlPacketsReceived = placeholder;
		tunnelingMode = placeholder;
		trustedNetworkDetectionMode = placeholder;
		fipsMode = placeholder;
	}
}
