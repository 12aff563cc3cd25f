/*
 * Pairs a VPNState with its display string and flattens both into a parcel: the state as its
 * ordinal, then the string, read back in the same order.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.jni.VPNState;

/**
 * A VPN state with its display string, passed across process boundaries.
 */
public class StateInfo implements Parcelable {
	public static final Parcelable.Creator<StateInfo> CREATOR = new Parcelable.Creator<StateInfo>() {
		public StateInfo createFromParcel(Parcel in) {
			return new StateInfo(in);
		}

		public StateInfo[] newArray(int size) {
			return new StateInfo[size];
		}
	};

	private VPNState mState;
	private String mString;

	public StateInfo(VPNState state, String string) {
		mState = state;
		mString = string;
	}

	/** A null state travels as -1 and reads back as null. */
	private StateInfo(Parcel in) {
		int state = in.readInt();
		// Relies on VPNState having the same constant order in the writing and the reading
		// process; an index beyond it throws ArrayIndexOutOfBoundsException.
		mState = state < 0 ? null : VPNState.values()[state];
		mString = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mState == null ? -1 : mState.ordinal());
		out.writeString(mString);
	}

	public VPNState getState() {
		return mState;
	}

	public String getString() {
		return mString;
	}
}
