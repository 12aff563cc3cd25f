/*
 * Carries an NCHSState across Binder as its enum ordinal, not its priority. Unknown ordinals read
 * as IDLE, which is also the default from the no-argument constructor.
 */
package com.cisco.android.nchs.aidl;

public class NCHSStateParcel implements android.os.Parcelable{

	private NCHSState mState;
	
	public static final android.os.Parcelable.Creator<NCHSStateParcel> CREATOR = new
		android.os.Parcelable.Creator<NCHSStateParcel> ()
		{
			@Override
			public NCHSStateParcel createFromParcel(android.os.Parcel in)
			{
				return new NCHSStateParcel(in);
			}

			@Override
			public NCHSStateParcel[] newArray(int size)
			{
				return new NCHSStateParcel[size];
			}
		};
	
	public NCHSStateParcel() {
		mState = NCHSState.IDLE;
	}
	
	public NCHSStateParcel(NCHSState sta) {
		mState = sta;
	}
	
	public NCHSState getState() {
		return mState;
	}
	
	public void setState(NCHSState sta) {
		mState = sta;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(android.os.Parcel out, int flags) {
		// Ordinals follow declaration order, which differs from priority: ACTIVE=0, IDLE=1,
		// ATTENTION=2, ERROR=3, TRANSITION=4, PAUSED=5.
		out.writeInt(mState.ordinal());
	}
	
	public NCHSStateParcel(android.os.Parcel in) {
		readFromParcel(in);
	}
	
	public void readFromParcel(android.os.Parcel in) {
		int ordinal = in.readInt();
		NCHSState[] states = NCHSState.values();
		// For example, 5 decodes to PAUSED, while 6 or -1 fall back to IDLE.
		mState = (ordinal >= 0 && ordinal < states.length) ? states[ordinal] : NCHSState.IDLE;
	}
}
