/*
 * Progress steps of a connect or disconnect request that cross process boundaries as a bare int.
 * writeToParcel writes the ordinal and CREATOR indexes values() with it, so both processes need
 * the same constant order.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Progress of a connect or disconnect request. Parcelled by ordinal.
 */
public enum ConnectProgressState implements Parcelable {
	NoAction,
	Initializing,
	Connecting,
	Disconnecting;

	public static final Parcelable.Creator<ConnectProgressState> CREATOR = new Parcelable.Creator<ConnectProgressState>() {
		public ConnectProgressState createFromParcel(Parcel in) {
			// An int outside 0..3 makes this index throw ArrayIndexOutOfBoundsException.
			return values()[in.readInt()];
		}

		public ConnectProgressState[] newArray(int size) {
			return new ConnectProgressState[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(ordinal());
	}
}
