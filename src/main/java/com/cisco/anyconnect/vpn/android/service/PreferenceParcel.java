/*
 * Parcelable form of a Preference node, which holds an id, a prompt entry and child preferences.
 * It is written as the id's ordinal, then the prompt entry wrapped in a PromptEntryParcel, then a
 * child count and an array of PreferenceParcel. Each child writes its own subtree the same way, so
 * a tree of any depth is flattened depth-first, and the Parcel constructor rebuilds it in the same
 * order.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.jni.Preference;

public class PreferenceParcel extends Preference implements Parcelable {

	private PreferenceParcel(Parcel in) {
		readFromParcel(in);
	}

	private void readFromParcel(Parcel in) {
		// The enum is decoded by ordinal, so sender and receiver need PreferenceId constants in
		// the same order.
		id = PreferenceId.values()[in.readInt()];
		// readParcelable finds the concrete class by the name written with it, so it needs a class
		// loader that can see PromptEntryParcel.
		PromptEntryParcel pe = (PromptEntryParcel) in.readParcelable(PromptEntryParcel.class.getClassLoader());
		promptEntry = pe;
		int nChildren = in.readInt();
		// Rejects negative counts and counts above the unread bytes before the children array is
		// allocated.
		if (nChildren < 0 || nChildren > in.dataAvail()) {
			throw new BadParcelableException("invalid child count: " + nChildren);
		}
		children = new Preference[nChildren];
		// Each element is created through CREATOR, which re-enters readFromParcel for that child's
		// own subtree.
		Object objs[] = in.readArray(PreferenceParcel.class.getClassLoader());
		if (nChildren > 0 && (objs == null || objs.length < nChildren)) {
			throw new BadParcelableException("child array shorter than count: " + nChildren);
		}

		for (int i = 0; i < nChildren; i++) {
			children[i] = (PreferenceParcel) objs[i];
		}
	}

	/**
	 * A null argument leaves every field null; otherwise promptEntry and children are shared with
	 * pref, not copied.
	 */
	public PreferenceParcel(Preference pref) {
		if (pref != null) {
			id = pref.id;
			promptEntry = pref.promptEntry;
			children = pref.children;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id.ordinal());
		out.writeParcelable(new PromptEntryParcel(promptEntry), PARCELABLE_WRITE_RETURN_VALUE);

		if (children != null) {
			int nChildren = children.length;
			out.writeInt(nChildren);

			// Each child is re-wrapped so that it is written by this same method, which recurses
			// through its own children.
			PreferenceParcel childrenParcel[] = new PreferenceParcel[nChildren];
			for (int i = 0; i < nChildren; i++) {
				PreferenceParcel pref = new PreferenceParcel(children[i]);
				childrenParcel[i] = pref;
			}

			out.writeArray(childrenParcel);
		} else {
			out.writeInt(0);
		}
	}

	public static final Parcelable.Creator<PreferenceParcel> CREATOR = new Parcelable.Creator<PreferenceParcel>() {
		public PreferenceParcel createFromParcel(Parcel in) {
			return new PreferenceParcel(in);
		}

		public PreferenceParcel[] newArray(int size) {
			return new PreferenceParcel[size];
		}
	};
}
