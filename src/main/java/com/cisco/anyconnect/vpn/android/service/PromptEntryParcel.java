/*
 * Wraps a PromptEntry so it can cross process boundaries. The copy constructor takes over its
 * fields, writeToParcel flattens them in a fixed order, and the private constructor reads them
 * back in that same order. A field added on one side must be added on the other at the same
 * position, or every later read is shifted.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.jni.PromptEntry;

/**
 * Allows for passing a PromptEntry across process boundaries.
 */
public class PromptEntryParcel extends PromptEntry implements Parcelable {
	public static final Parcelable.Creator<PromptEntryParcel> CREATOR = new Parcelable.Creator<PromptEntryParcel>() {
		public PromptEntryParcel createFromParcel(Parcel in) {
			return new PromptEntryParcel(in);
		}

		public PromptEntryParcel[] newArray(int size) {
			return new PromptEntryParcel[size];
		}
	};

	/** The read order mirrors writeToParcel. A null type travels as -1. */
	private PromptEntryParcel(Parcel in) {
		label = in.readString();
		name = in.readString();
		value = in.readString();
		int t = in.readInt();
		// The ordinal decodes correctly only when both processes share the same PromptType order.
		type = t < 0 ? null : PromptType.values()[t];
		// Reads back null when a null array was written.
		comboValues = in.createStringArray();
		// Booleans travel as ints; any value other than 1 reads as false.
		isEntryGroup = in.readInt() == 1;
		isEnabled = in.readInt() == 1;
		isVisible = in.readInt() == 1;
	}

	/** A null entry leaves every field at its default value. */
	public PromptEntryParcel(PromptEntry entry) {
		if (entry != null) {
			label = entry.label;
			name = entry.name;
			value = entry.value;
			type = entry.type;
			// The array is shared with entry, not copied.
			comboValues = entry.comboValues;
			isEntryGroup = entry.isEntryGroup;
			isEnabled = entry.isEnabled;
			isVisible = entry.isVisible;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(label);
		out.writeString(name);
		out.writeString(value);
		out.writeInt(type == null ? -1 : type.ordinal());
		out.writeStringArray(comboValues);
		out.writeInt(isEntryGroup ? 1 : 0);
		out.writeInt(isEnabled ? 1 : 0);
		out.writeInt(isVisible ? 1 : 0);
	}
}
