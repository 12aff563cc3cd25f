/*
 * Copies an ACLogEntry's fields into a Parcelable subclass so a log entry can cross process
 * boundaries, and rebuilds it on the receiving side through CREATOR. writeToParcel and
 * readFromParcel must keep the same field order: tag, severity, time, timeMs, message. Severity
 * travels as its enum ordinal, so both processes need the same Severity declaration order.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.jni.ACLogEntry;

/**
 * Allows for passing an ACLogEntry across process boundaries.
 */
public class ACLogEntryParcel extends ACLogEntry implements Parcelable {
    public static final Parcelable.Creator<ACLogEntryParcel> CREATOR = new Parcelable.Creator<ACLogEntryParcel>() {
            public ACLogEntryParcel createFromParcel(Parcel in) {
                return new ACLogEntryParcel(in);
            }
        
            public ACLogEntryParcel[] newArray(int size) {
                return new ACLogEntryParcel[size];
            }
    };

    private ACLogEntryParcel(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        tag = in.readString();
        // The stored ordinal indexes values(), so a number outside 0 to values().length - 1 throws
        // ArrayIndexOutOfBoundsException.
        severity = ACLogEntry.Severity.values()[in.readInt()];
        time = in.readLong();
        timeMs = in.readLong();
        message = in.readString();
    }

    public ACLogEntryParcel(ACLogEntry logEntry) {
        // A null entry leaves every field as ACLogEntry's own construction set it.
        if(null == logEntry) {
            return;
        }

        tag = logEntry.tag;
        severity = logEntry.severity;
        time = logEntry.time;
        timeMs = logEntry.timeMs;
        message = logEntry.message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(tag);
        out.writeInt(severity.ordinal());
        out.writeLong(time);
        out.writeLong(timeMs);
        out.writeString(message);
    }
}
