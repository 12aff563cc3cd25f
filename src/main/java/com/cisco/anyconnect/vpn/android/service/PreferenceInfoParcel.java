/*
 * Makes a PreferenceInfo, a heading plus an array of Preference, parcelable. writeToParcel wraps
 * each Preference in a PreferenceParcel so that every preference and its children are written
 * recursively. The Parcel constructor reads the heading and count, then reads the array back
 * through PreferenceParcel's class loader.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.jni.Preference;
import com.cisco.anyconnect.vpn.jni.PreferenceInfo;

public class PreferenceInfoParcel extends PreferenceInfo implements Parcelable {

	private PreferenceInfoParcel(Parcel in) {
		readFromParcel(in);
	}

	private void readFromParcel(Parcel in) {
		heading = in.readString();
		int nPrefs = in.readInt();
		// Bounds the count by the remaining bytes before allocating, so a negative or oversized
		// value throws.
		if (nPrefs < 0 || nPrefs > in.dataAvail()) {
			throw new BadParcelableException("invalid preference count: " + nPrefs);
		}
		prefs = new Preference[nPrefs];
		// The class loader lets readArray locate PreferenceParcel's CREATOR for each element.
		Object objs[] = in.readArray(PreferenceParcel.class.getClassLoader());
		// With a count of 3 but only 2 elements, this throws a BadParcelableException instead of
		// failing on the index in the loop below.
		if (nPrefs > 0 && (objs == null || objs.length < nPrefs)) {
			throw new BadParcelableException("preference array shorter than count: " + nPrefs);
		}

		for (int i = 0; i < nPrefs; i++) {
			prefs[i] = (Preference) objs[i];
		}
	}

	public PreferenceInfoParcel(PreferenceInfo preferenceInfo) {
		// A null argument leaves heading and prefs null; otherwise prefs is the same array, not a
		// copy.
		if (preferenceInfo != null) {
			heading = preferenceInfo.heading;
			prefs = preferenceInfo.prefs;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(heading);

		if (prefs != null) {
			int nPrefs = prefs.length;
			out.writeInt(nPrefs);

			PreferenceParcel prefParcels[] = new PreferenceParcel[nPrefs];
			for (int i = 0; i < nPrefs; i++) {
				PreferenceParcel pref = new PreferenceParcel(prefs[i]);
				prefParcels[i] = pref;
			}

			out.writeArray(prefParcels);
		} else {
			// A null array is still written so the reader finds the array slot it always reads
			// after the count.
			out.writeInt(0);
			out.writeArray(null);
		}
	}

	public static final Parcelable.Creator<PreferenceInfoParcel> CREATOR = new Parcelable.Creator<PreferenceInfoParcel>() {
		public PreferenceInfoParcel createFromParcel(Parcel in) {
			return new PreferenceInfoParcel(in);
		}

		public PreferenceInfoParcel[] newArray(int size) {
			return new PreferenceInfoParcel[size];
		}
	};
}
