package com.cisco.anyconnect.vpn.android.systemsupport.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

/**
 * Parcelable holding a route address and prefix length
 */
public class RouteParcel implements Parcelable
{
    /**
     * Creator for Parcelable
     */
    public static final Parcelable.Creator<RouteParcel> CREATOR
            = new Parcelable.Creator<RouteParcel>() {
        public RouteParcel createFromParcel(Parcel in) {
            return new RouteParcel(in);
        }

        public RouteParcel[] newArray(int size) {
            return new RouteParcel[size];
        }
    };

    /**
     * The route address.
     */
    private InetAddress mAddress;
    /**
     * The prefix length.
     */
    private int mPrefixLength;
    
    /**
     * Constructor
     * 
     * @param address
     *            address
     * @param prefixLength
     *            prefix length
     * @throws IllegalArgumentException
     *             if the address is null or the prefix length is non-sensical.
     */
    public RouteParcel(InetAddress address, int prefixLength)
    {
        if (address == null)
        {
            throw new IllegalArgumentException("Invalid address (null)");
        }
        /*
         * Let's make sure the prefix length makes sense for all IPvX supported.
         */
        if (address instanceof Inet4Address)
        {
            if ((prefixLength < 0) || (prefixLength > 32))
            {
                throw new IllegalArgumentException(
                        "Invalid IPv4 prefix length " + prefixLength);
            }
        }
        else if (address instanceof Inet6Address)
        {
            if ((prefixLength < 0) || (prefixLength > 128))
            {
                throw new IllegalArgumentException(
                        "Invalid IPv6 prefix length " + prefixLength);
            }
        }

        this.mAddress = address;
        this.mPrefixLength = prefixLength;
    }
    
    /**
     * Returns the route address.
     * 
     * @return InetAddress the route address
     */
    public InetAddress getAddress()
    {
        return mAddress;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeSerializable(mAddress);
        dest.writeInt(mPrefixLength);
    }
    
    /**
     * Constructor to read from a parcel
     * @param in The parcel to read from
     */
    public RouteParcel(Parcel in)
    {
        readFromParcel(in);
    }

    /**
     * Reads the parcelable data into this objects parameter values
     * @param in The parcel to read from
     */
    public void readFromParcel(Parcel in)
    {
        Serializable mSerialized = in.readSerializable();
        mAddress = (InetAddress)mSerialized;
        mPrefixLength = in.readInt();
    }
}
