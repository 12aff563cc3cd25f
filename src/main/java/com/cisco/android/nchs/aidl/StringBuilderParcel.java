/*
 * Wraps a mutable StringBuilder that crosses Binder as a plain String. The receiver gets a new
 * builder holding the same text. A null string given to the constructor yields an empty builder.
 */
package com.cisco.android.nchs.aidl;

public class StringBuilderParcel implements android.os.Parcelable
{
  private StringBuilder mSB;

  /* For passing over IPC */
  public static final android.os.Parcelable.Creator<StringBuilderParcel> CREATOR = new 
		  android.os.Parcelable.Creator<StringBuilderParcel>()
  {
    @Override
	public StringBuilderParcel createFromParcel(android.os.Parcel in)
    {
      return new StringBuilderParcel(in);
    }

    @Override
	public StringBuilderParcel[] newArray(int size)
    {
      return new StringBuilderParcel[size];
    }
  };

  /* Constructor */
  public StringBuilderParcel()
  {
    mSB = new StringBuilder();
  }
  
  public StringBuilderParcel(String s){
	  if(s == null) {
		  mSB = new StringBuilder();
	  } else {
		  mSB = new StringBuilder(s);
	  }
  }

  /**
   * Returns the live builder, so text appended through it is what the next writeToParcel sends.
   */
  public StringBuilder getStringBuilder()
  {
    return mSB;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(android.os.Parcel out, int flags)
  {
    // A null builder is sent as an empty string, so this writer never puts a null string in the
    // parcel.
    if(mSB != null && mSB.toString() != null) {
    	out.writeString( mSB.toString() );
    } else {
    	out.writeString("");
    }
  }

  /* Private Constructor */
  private StringBuilderParcel(android.os.Parcel in)
  {
    readFromParcel(in);
  }

  /* IPC Helper Method */
  public void readFromParcel(android.os.Parcel in)
  {
    // Each read replaces the previous builder with a new one built from the received string.
    mSB = new StringBuilder(in.readString());
  }


}
