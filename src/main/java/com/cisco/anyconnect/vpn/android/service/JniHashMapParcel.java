/*
 * Lets a JniHashMap's array of name/value Mapping pairs cross a Parcel. writeToParcel emits a
 * count and then a name and value string for each pair. CREATOR's private constructor reads them
 * back in the same order into a fresh array.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.jni.JniHashMap;

public class JniHashMapParcel extends JniHashMap implements Parcelable {

	private JniHashMapParcel(Parcel in) {
		readFromParcel(in);
	}

	private void readFromParcel(Parcel in) {
		int len = in.readInt();
		// Rejects bad counts before allocating: with 40 bytes left, a count of 1000 or -1 throws
		// rather than allocating the array.
		if (len < 0 || len > in.dataAvail()) {
			throw new BadParcelableException("invalid mapping count: " + len);
		}
		map = new Mapping[len];
		for (int count = 0; count < len; ++count) {
			// The read order, name then value, must match the write order in writeToParcel.
			String name = in.readString();
			String value = in.readString();
			map[count] = new Mapping(name, value);
		}
	}

	public JniHashMapParcel() {
		super();
	}

	public JniHashMapParcel(JniHashMap arg) throws IllegalArgumentException {
		if (arg == null)
			throw new IllegalArgumentException("JniHashMapParcel copy constructor called with null object");

		// The array is new, but it holds the same Mapping objects, so a change to one Mapping
		// shows up in both maps.
		map = new Mapping[arg.map.length];
		System.arraycopy(arg.map, 0, this.map, 0, arg.map.length);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// A null map is written as count 0, so it reads back as an empty array rather than null.
		if (map == null) {
			out.writeInt(0);
			return;
		}

		out.writeInt(map.length);
		for (Mapping item : map) {
			out.writeString(item.name);
			out.writeString(item.value);
		}
	}

	public static final Parcelable.Creator<JniHashMapParcel> CREATOR = new Parcelable.Creator<JniHashMapParcel>() {
		public JniHashMapParcel createFromParcel(Parcel in) {
			return new JniHashMapParcel(in);
		}

		public JniHashMapParcel[] newArray(int size) {
			return new JniHashMapParcel[size];
		}
	};
}
