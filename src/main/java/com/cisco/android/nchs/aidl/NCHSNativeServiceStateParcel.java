/*
 * Carries an NCHSNativeServiceState across Binder as a single int, the enum ordinal. Values that
 * cannot be mapped back read as STOPPED, which is also the default from the no-argument
 * constructor.
 */
package com.cisco.android.nchs.aidl;

public class NCHSNativeServiceStateParcel implements android.os.Parcelable{

	private NCHSNativeServiceState mState;
	
	public static final android.os.Parcelable.Creator<NCHSNativeServiceStateParcel> CREATOR = new
		android.os.Parcelable.Creator<NCHSNativeServiceStateParcel> ()
		{
			@Override
			public NCHSNativeServiceStateParcel createFromParcel(android.os.Parcel in)
			{
				return new NCHSNativeServiceStateParcel(in);
			}

			@Override
			public NCHSNativeServiceStateParcel[] newArray(int size)
			{
				return new NCHSNativeServiceStateParcel[size];
			}
		};
	
	public NCHSNativeServiceStateParcel() {
		mState = NCHSNativeServiceState.STOPPED;
	}
	
	public NCHSNativeServiceStateParcel(NCHSNativeServiceState sta) {
		mState = sta;
	}
	
	public NCHSNativeServiceState getState() {
		return mState;
	}
	
	public void setState(NCHSNativeServiceState sta) {
		mState = sta;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(android.os.Parcel out, int flags) {
		// The ordinal follows declaration order (STOPPED=0, STARTING=1, STARTED=2), so reordering
		// the enum changes what both sides decode.
		out.writeInt(mState.ordinal());
	}
	
	public NCHSNativeServiceStateParcel(android.os.Parcel in) {
		readFromParcel(in);
	}
	
	public void readFromParcel(android.os.Parcel in) {
		int ordinal = in.readInt();
		NCHSNativeServiceState[] states = NCHSNativeServiceState.values();
		// Bounds-checked decode: 2 gives STARTED, while 3 or -1 fall back to STOPPED instead of
		// throwing.
		mState = (ordinal >= 0 && ordinal < states.length) ? states[ordinal] : NCHSNativeServiceState.STOPPED;
	}
}
