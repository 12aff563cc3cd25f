/*
 * Holds one notice's text, its message type and a timestamp taken when it is built, and passes all
 * three through a Parcel by writing and reading them in one fixed order.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.jni.MessageType;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NoticeInfo implements Parcelable
{
	/*
	 * Parcelable creator and read/write methods
	 */
	public static final Parcelable.Creator<NoticeInfo> CREATOR = new Parcelable.Creator<NoticeInfo>()
	{
		@Override
		public NoticeInfo createFromParcel(Parcel in)
		{
			return new NoticeInfo(in);
		}

		@Override
		public NoticeInfo[] newArray(int size)
		{
			return new NoticeInfo[size];
		}
	};

	private NoticeInfo()
	{
	}

	private NoticeInfo(Parcel p)
	{
		readFromParcel(p);
	}

	private void readFromParcel(Parcel in)
	{
		mNotice = in.readString();
		// The type travels as its enum ordinal, so both sides need the same MessageType constant
		// order; an out-of-range value throws ArrayIndexOutOfBoundsException.
		mMessageType = MessageType.values()[in.readInt()];

		mTime = in.readString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The write order (string, ordinal, string) must match readFromParcel exactly.
		out.writeString(mNotice);
		// A null message type throws NullPointerException here.
		out.writeInt(mMessageType.ordinal());

		out.writeString(mTime);
	}

	/*
	 * Class members
	 */
	private String mNotice;
	private MessageType mMessageType;
	private String mTime;

	public NoticeInfo(String notice, MessageType messageType)
	{
		mNotice = notice;
		mMessageType = messageType;
		
		// Generate this from date
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
		// Formatted once with the local zone offset; parceled copies keep this string unchanged.
		mTime = dateFormat.format(new Date());
	}

	public String getNotice()
	{
		return mNotice;
	}

	public MessageType getMessageType()
	{
		return mMessageType;
	}

	public String getTime()
	{
	  return mTime;
	}

	@Override
	public String toString()
	{
		return mTime + " " + mMessageType.name() + ": " + mNotice;
	}
}
