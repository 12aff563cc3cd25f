package com.cisco.anyconnect.vpn.jni;

/** Statistics of the current tunnel, as reported by IVpnApiCB.StatsCB. Values are display strings. */
public class VPNStats {
	public String state;
	public String serverHostName;
	public String timeConnected;
	public String clientAddress;
	public String clientAddressV6;
	public String serverAddress;
	public String bytesSent;
	public String bytesReceived;
	public String packetsSent;
	public String packetsReceived;
	public String controlPacketsSent;
	public String controlPacketsReceived;
	public String tunnelingMode;
	public String trustedNetworkDetectionMode;
	public String fipsMode;

	public RouteInfo[] secureRoutes;
	public RouteInfo[] nonSecureRoutes;
	public ProtocolInfo[] protocolInfo;

	public VPNStats() {
	}

	/** Returns true if at least one protocol entry is present */
	public boolean hasProtocolInfo() {
		return protocolInfo != null && protocolInfo.length > 0;
	}
}
