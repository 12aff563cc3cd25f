/*
 * Sends an NCHSReturnCode over Binder as the single byte from getCode and decodes it with
 * NCHSReturnCode.getOpCodeForCode. The default and null-argument constructors fall back to
 * RESULT_OPERATION_ERROR. ImportClientCert returns this type.
 */
package com.cisco.android.nchs.aidl;

public class NCHSReturnCodeParcel implements android.os.Parcelable
{
  private NCHSReturnCode mCode;
  
  /* For passing over IPC */
  public static final android.os.Parcelable.Creator<NCHSReturnCodeParcel> CREATOR = new 
		  android.os.Parcelable.Creator<NCHSReturnCodeParcel>()
  {
    @Override
	public NCHSReturnCodeParcel createFromParcel(android.os.Parcel in)
    {
      return new NCHSReturnCodeParcel(in);
    }

    @Override
	public NCHSReturnCodeParcel[] newArray(int size)
    {
      return new NCHSReturnCodeParcel[size];
    }
  };

  /* Constructor */
  public NCHSReturnCodeParcel()
  {
	mCode = NCHSReturnCode.RESULT_OPERATION_ERROR;
  }
  
  public NCHSReturnCodeParcel(NCHSReturnCode cc){
	  if(cc == null) {
		  mCode = NCHSReturnCode.RESULT_OPERATION_ERROR;
	  } else {
		  mCode = cc;
	  }
	  
  }

  public NCHSReturnCode getCode()
  {
    return mCode;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(android.os.Parcel out, int flags)
  {
    // One byte per value; the reader relies on getOpCodeForCode comparing low bytes.
    out.writeByte( mCode.getCode() );
  }

  /* Private Constructor */
  private NCHSReturnCodeParcel(android.os.Parcel in)
  {
    readFromParcel(in);
  }

  /* IPC Helper Method */
  public void readFromParcel(android.os.Parcel in)
  {
    // readByte yields the sign-extended value, such as -1 for COMPLETED, which getOpCodeForCode
    // masks back to match. A byte with no matching constant leaves mCode null.
    mCode = NCHSReturnCode.getOpCodeForCode(in.readByte());
  }


}
