package com.cisco.anyconnect.vpn.android.systemsupport.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable for an AAVK operation return code
 *
 */
public class AAVKReturnCodeParcel implements Parcelable
{
    /**
     * Parcelable CREATOR for AAVKReturnCodeParcel
     */
    public static final Parcelable.Creator<AAVKReturnCodeParcel> CREATOR
            = new Parcelable.Creator<AAVKReturnCodeParcel>() {
        public AAVKReturnCodeParcel createFromParcel(Parcel in) {
            return new AAVKReturnCodeParcel(in);
        }

        public AAVKReturnCodeParcel[] newArray(int size) {
            return new AAVKReturnCodeParcel[size];
        }
    };
    
    /**
     * The AAVK return code for the operation
     */
    private AAVKReturnCode mCode;
    
    /**
     * Constructor
     */
    public AAVKReturnCodeParcel()
    {
        mCode = AAVKReturnCode.RESULT_OPERATION_ERROR;
    }    
    
    /**
     * Constructor with a given AAVKReturnCode
     * @param code The return code
     */
    public AAVKReturnCodeParcel(AAVKReturnCode code)
    {
        if (code == null)
        {
            mCode = AAVKReturnCode.RESULT_OPERATION_ERROR;
        }
        else
        {
            mCode = code;
        }
    }
    
    /**
     * @return The return code for the result
     */
    public AAVKReturnCode getCode()
    {
        return mCode;
    }
    
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeByte(mCode.getCode());
    }
    
    /**
     * Constructor to read from a parcel
     * @param in The parcel to read from
     */
    private AAVKReturnCodeParcel(Parcel in)
    {
        readFromParcel(in);
    }
    
    /**
     * Reads the parcelable data into this objects parameter values
     * @param in The parcel to read from
     */
    public void readFromParcel(Parcel in)
    {
        mCode = AAVKReturnCode.getOpCodeForCode(in.readByte());
    }
}
