/*
 * Sends an OperatingMode value through a Parcel as its ordinal and rebuilds it by indexing
 * OperatingMode.values(). Both processes therefore need the same enum constant order.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.jni.OperatingMode;

public class OperatingModeParcel implements Parcelable {
	private OperatingMode mMode;

	public OperatingModeParcel(OperatingMode mode) {
		mMode = mode;
	}

	public OperatingMode getOperatingMode() {
		return mMode;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<OperatingModeParcel> CREATOR = new Parcelable.Creator<OperatingModeParcel>() {
		public OperatingModeParcel createFromParcel(Parcel in) {
			// For example, ordinal 2 maps back to the third declared constant.
			return new OperatingModeParcel(OperatingMode.values()[in.readInt()]);
		}

		public OperatingModeParcel[] newArray(int size) {
			return new OperatingModeParcel[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the ordinal is written, so reordering the enum's constants changes what a given
		// number decodes to.
		dest.writeInt(mMode.ordinal());
	}

}
