/*
 * Carries a ConnectPromptInfo between processes. writeToParcel writes the type ordinal, the
 * message, the submit button name, three booleans as 1 or 0 ints, an entry count, and then the
 * entries wrapped as PromptEntryParcel objects. readFromParcel reads them back in exactly that
 * order, so the two methods must change together. A null entries array is written as a count of 0
 * with no array after it. On the receiving side that count gives an empty array rather than null.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.jni.ConnectPromptInfo;
import com.cisco.anyconnect.vpn.jni.PromptEntry;

/**
 * Allows for passing a ConnectPromptInfo across process boundaries.
 */
public class ConnectPromptInfoParcel extends ConnectPromptInfo implements Parcelable {
    public static final Parcelable.Creator<ConnectPromptInfoParcel> CREATOR = new Parcelable.Creator<ConnectPromptInfoParcel>() {
        public ConnectPromptInfoParcel createFromParcel(Parcel in) {
            return new ConnectPromptInfoParcel(in);
        }

        public ConnectPromptInfoParcel[] newArray(int size) {
            return new ConnectPromptInfoParcel[size];
        }
    };

    private ConnectPromptInfoParcel(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        type = ConnectPromptInfo.ConnectPromptType.values()[in.readInt()];
        message = in.readString();
        submitButtonName = in.readString();
        // Any stored value other than 1 reads back as false.
        hasEnrollmentCA = in.readInt() == 1;
        useEnrollmentCA = in.readInt() == 1;
        isCancelled = in.readInt() == 1;

        int nPromptEntries = in.readInt();
        // Allocated even when the count is 0, so entries is never null after unparceling; with a
        // count of 0 no array is read, matching the writer, which writes none for null entries.
        entries = new PromptEntry[nPromptEntries];
        if (nPromptEntries > 0) {
            // The entries were written as PromptEntryParcel objects, so that
            // class loader is used to read them back.
            Object[] objs = in.readArray(PromptEntryParcel.class.getClassLoader());
            entries = new PromptEntry[nPromptEntries];
            for (int i = 0; i < nPromptEntries; ++i) {
                // Each element was written as a PromptEntryParcel and is stored through its
                // PromptEntry base type.
                entries[i] = (PromptEntry) objs[i];
            }
        }
    }

    public ConnectPromptInfoParcel(ConnectPromptInfo promptInfo) {
        if (promptInfo != null) {
            type = promptInfo.type;
            message = promptInfo.message;
            hasEnrollmentCA = promptInfo.hasEnrollmentCA;
            useEnrollmentCA = promptInfo.useEnrollmentCA;
            // The array reference is shared with the source object rather than copied.
            entries = promptInfo.entries;
            submitButtonName = promptInfo.submitButtonName;
            isCancelled = promptInfo.isCancelled;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(type.ordinal());
        out.writeString(message);
        out.writeString(submitButtonName);
        out.writeInt(hasEnrollmentCA ? 1 : 0);
        out.writeInt(useEnrollmentCA ? 1 : 0);
        out.writeInt(isCancelled ? 1 : 0);
        // The count must come before the array, because the reader uses it to decide whether to
        // call readArray and how many elements to take.
        if (entries != null) {
            int nEntries = entries.length;
            out.writeInt(nEntries);

            PromptEntryParcel[] promptEntryParcel = new PromptEntryParcel[nEntries];
            for (int i = 0; i < nEntries; ++i) {
                // Each plain PromptEntry is wrapped so writeArray can write it as a Parcelable.
                promptEntryParcel[i] = new PromptEntryParcel(entries[i]);
            }

            out.writeArray(promptEntryParcel);
        }
        else {
            out.writeInt(0);
        }
    }
}
