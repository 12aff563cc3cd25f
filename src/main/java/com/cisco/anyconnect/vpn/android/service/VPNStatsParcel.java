/*
 * Wraps a VPNStats so statistics can cross process boundaries. The public constructor copies the
 * fields of a VPNStats. writeToParcel flattens them as fifteen strings, then the secure and
 * non-secure route arrays, then the protocol info array, and the private constructor reads them
 * back in exactly that order. Each array is prefixed by its length so the reader knows how many
 * entries follow. A field added on one side must be added on the other at the same position, or
 * every later read is shifted.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.jni.ProtocolInfo;
import com.cisco.anyconnect.vpn.jni.RouteInfo;
import com.cisco.anyconnect.vpn.jni.VPNStats;

/**
 * Allows for passing a VPNStats across process boundaries. A null array travels as count -1.
 */
public class VPNStatsParcel extends VPNStats implements Parcelable {
	public static final Parcelable.Creator<VPNStatsParcel> CREATOR = new Parcelable.Creator<VPNStatsParcel>() {
		public VPNStatsParcel createFromParcel(Parcel in) {
			return new VPNStatsParcel(in);
		}

		public VPNStatsParcel[] newArray(int size) {
			return new VPNStatsParcel[size];
		}
	};

	/** Copies every field; the arrays are shared with stats, not copied. */
	public VPNStatsParcel(VPNStats stats) {
		// A null stats throws NullPointerException here.
		state = stats.state;
		serverHostName = stats.serverHostName;
		timeConnected = stats.timeConnected;
		clientAddress = stats.clientAddress;
		clientAddressV6 = stats.clientAddressV6;
		serverAddress = stats.serverAddress;
		bytesSent = stats.bytesSent;
		bytesReceived = stats.bytesReceived;
		packetsSent = stats.packetsSent;
		packetsReceived = stats.packetsReceived;
		controlPacketsSent = stats.controlPacketsSent;
		controlPacketsReceived = stats.controlPacketsReceived;
		tunnelingMode = stats.tunnelingMode;
		trustedNetworkDetectionMode = stats.trustedNetworkDetectionMode;
		fipsMode = stats.fipsMode;
		secureRoutes = stats.secureRoutes;
		nonSecureRoutes = stats.nonSecureRoutes;
		protocolInfo = stats.protocolInfo;
	}

	/** The read order mirrors writeToParcel. */
	private VPNStatsParcel(Parcel in) {
		state = in.readString();
		serverHostName = in.readString();
		timeConnected = in.readString();
		clientAddress = in.readString();
		clientAddressV6 = in.readString();
		serverAddress = in.readString();
		bytesSent = in.readString();
		bytesReceived = in.readString();
		packetsSent = in.readString();
		packetsReceived = in.readString();
		controlPacketsSent = in.readString();
		controlPacketsReceived = in.readString();
		tunnelingMode = in.readString();
		trustedNetworkDetectionMode = in.readString();
		fipsMode = in.readString();
		// Secure routes are read before non-secure ones, matching the order of the writeRoutes
		// calls.
		secureRoutes = readRoutes(in);
		nonSecureRoutes = readRoutes(in);
		// A count of -1 leaves protocolInfo at its inherited default; 0 gives an empty array.
		int n = in.readInt();
		if (n >= 0) {
			protocolInfo = new ProtocolInfo[n];
			for (int i = 0; i < n; i++) {
				ProtocolInfo p = new ProtocolInfo();
				// isActive travels as 1 or 0; any other value reads as false.
				p.isActive = in.readInt() == 1;
				p.protocol = in.readString();
				p.cipher = in.readString();
				p.compression = in.readString();
				protocolInfo[i] = p;
			}
		}
	}

	private static RouteInfo[] readRoutes(Parcel in) {
		// -1 reads back as null and 0 as an empty array, so the two stay distinct after the round
		// trip.
		int n = in.readInt();
		if (n < 0)
			return null;
		RouteInfo[] routes = new RouteInfo[n];
		for (int i = 0; i < n; i++) {
			routes[i] = new RouteInfo();
			routes[i].network = in.readString();
			routes[i].subnet = in.readString();
		}
		return routes;
	}

	private static void writeRoutes(Parcel out, RouteInfo[] routes) {
		if (routes == null) {
			out.writeInt(-1);
			return;
		}
		// Example: two routes write 2, then the network and subnet of the first, then those of the
		// second. Each element must be non-null, since its fields are read directly.
		out.writeInt(routes.length);
		for (RouteInfo r : routes) {
			out.writeString(r.network);
			out.writeString(r.subnet);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(state);
		out.writeString(serverHostName);
		out.writeString(timeConnected);
		out.writeString(clientAddress);
		out.writeString(clientAddressV6);
		out.writeString(serverAddress);
		out.writeString(bytesSent);
		out.writeString(bytesReceived);
		out.writeString(packetsSent);
		out.writeString(packetsReceived);
		out.writeString(controlPacketsSent);
		out.writeString(controlPacketsReceived);
		out.writeString(tunnelingMode);
		out.writeString(trustedNetworkDetectionMode);
		out.writeString(fipsMode);
		writeRoutes(out, secureRoutes);
		writeRoutes(out, nonSecureRoutes);
		// Same layout as writeRoutes: a count or -1, then for each entry isActive as an int
		// followed by three strings.
		if (protocolInfo == null) {
			out.writeInt(-1);
		} else {
			out.writeInt(protocolInfo.length);
			for (ProtocolInfo p : protocolInfo) {
				out.writeInt(p.isActive ? 1 : 0);
				out.writeString(p.protocol);
				out.writeString(p.cipher);
				out.writeString(p.compression);
			}
		}
	}
}
