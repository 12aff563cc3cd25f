/*
 * Holds one VPN connection entry: display name, host, certificate-check mode with pinned hash and
 * common name, profile name, IPsec settings and transport protocol. Entries are built from
 * scratch, copied, or converted from a HostEntry, and GetHostEntry converts back. writeToParcel
 * and readFromParcel must stay in the same field order, because the CREATOR rebuilds objects
 * across Android IPC by reading fields back in sequence. Most accessors are synchronized on the
 * instance, so a parcel write never sees a half-updated entry from another synchronized setter.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.ByteUtils;
import com.cisco.anyconnect.vpn.jni.CertAuthMode;
import com.cisco.anyconnect.vpn.jni.ConnectProtocolType;
import com.cisco.anyconnect.vpn.jni.HostEntry;
import com.cisco.anyconnect.vpn.jni.IPsecAuthMode;

import java.io.Serializable;
import java.util.Arrays;

public class VpnConnection implements Serializable, Parcelable
{
  private static final long serialVersionUID = 1L;
  private final static String ENTITY_NAME        = "VpnConnection";
  private String          mId;
  private ConnectionType  mType;
  private String          mName;
  private String          mHost;
  private CertAuthMode    mCertAuthMode;
  private byte[]          mCertHash;
  private String          mCertCommonName;
  private String          mProfileName;
  /**
   * These defaults mean IPsec auth and IKE identity are non-null even when a constructor never
   * sets them; the Parcel constructor and the HostEntry constructor overwrite them.
   */
  private IPsecAuthMode   mIPsecAuthMode = IPsecAuthMode.USER_AUTH_IKE_EAP_ANYCONNECT;
  private String          mIKEIdentity = "";
  private ConnectProtocolType mConnectProtocolType = ConnectProtocolType.Ssl;

  /**
   * initDefaults leaves a blank entry as Automatic certificate mode, Manual type and Ssl protocol;
   * name and host stay null.
   */
  public VpnConnection()
  {
    initDefaults();
  }

  private VpnConnection(Parcel in)
  {
    readFromParcel(in);
  }

  public VpnConnection(ConnectionType t)
  {
    mCertAuthMode = CertAuthMode.Automatic;
    mType = t;
    mConnectProtocolType = ConnectProtocolType.Ssl; // enforce this in the constructor.
    initDefaults();
  }

  /**
   * Copies field by field and clones the certificate hash, so changing the copy's hash bytes in
   * place does not affect the original.
   */
  public VpnConnection(VpnConnection other)
  {
    mName = other.mName;
    mHost = other.mHost;
    mProfileName = other.mProfileName;
    mCertAuthMode = other.mCertAuthMode;
    mType = other.mType;
    mCertCommonName = other.mCertCommonName;
    mIPsecAuthMode = other.mIPsecAuthMode;
    mIKEIdentity = other.mIKEIdentity;
    mConnectProtocolType = other.mConnectProtocolType;
    if (other.mCertHash != null)
      mCertHash = other.mCertHash.clone();
    mId = other.mId;
    initDefaults();
  }

  /**
   * The name falls back to the bare host before the user group is appended, so the name never
   * carries the group suffix.
   */
  public VpnConnection(HostEntry he)
  {
    mName = he.name;
    mHost = he.host;
    mProfileName = he.profileName;
    mCertAuthMode = he.certificateAuthMode;
    mType = ConnectionType.Profile_Imported;
    mConnectProtocolType = he.protocol;
    mIPsecAuthMode = he.IPsecureAuthMode;
    mIKEIdentity = he.ikeIdentity;
    if (CertAuthMode.Manual == he.certificateAuthMode)
    {
      // The hex certificate hash and common name are taken only for Manual mode; in other modes
      // both stay null.
      mCertHash = ByteUtils.hexStringToBytes(he.certHash);
      mCertCommonName = he.certCommonName;
    }
    if (mName == null || mName.equals("") )
      mName = mHost;
    // The user group is joined to the host with exactly one slash: host "gw" with group "sales" or
    // "/sales" both become "gw/sales".
    if ( he.host!=null && he.userGroup!=null && he.userGroup.length()> 0)
    {
      if (he.userGroup.startsWith("/"))
         mHost += he.userGroup;      
      else
        mHost +=  "/" + he.userGroup;
    }
    initDefaults();
  }

  /**
   * Reads in exactly the order writeToParcel writes; the enums travel as ordinals, so both sides
   * must share the same enum declarations and order.
   */
  private synchronized void readFromParcel(Parcel in)
  {
    mId = in.readString();
    mType = ConnectionType.values()[in.readInt()];
    mName = in.readString();
    mHost = in.readString();
    mCertAuthMode = CertAuthMode.values()[in.readInt()];
    mCertCommonName = in.readString();
    mProfileName = in.readString();
    mIPsecAuthMode = IPsecAuthMode.values()[in.readInt()];
    mIKEIdentity = in.readString();
    mConnectProtocolType = ConnectProtocolType.values()[in.readInt()];
    // A length of zero stands for no hash, so an empty hash array comes back as null.
    int certHashLen = in.readInt();
    if( certHashLen > 0 )
    {
      mCertHash = new byte[certHashLen];
      in.readByteArray( mCertHash );
    }
    else
    {
      mCertHash = null;
    }
  }

  synchronized void SetId(String id)
  {
    mId = id;
  }

  synchronized String GetId()
  {
    return mId;
  }

  @Override
  public synchronized int describeContents()
  {
    return 0;
  }

  @Override
  public synchronized void writeToParcel(Parcel out, int flags)
  {
    out.writeString(mId);
    out.writeInt( mType.ordinal() );
    out.writeString( mName );
    out.writeString( mHost );
    out.writeInt( mCertAuthMode.ordinal() );
    out.writeString( mCertCommonName );
    out.writeString( mProfileName );
    out.writeInt( mIPsecAuthMode.ordinal() );
    out.writeString( mIKEIdentity );
    out.writeInt( mConnectProtocolType.ordinal() );
    if( mCertHash == null )
    {
      out.writeInt( 0 );
    }
    else
    {
      // The explicit length is written first so readFromParcel can size its array before
      // readByteArray fills it.
      out.writeInt( mCertHash.length );
      out.writeByteArray( mCertHash );
     
    }
  }
  
  /**
   * Android requires this static CREATOR to rebuild instances through the private Parcel
   * constructor.
   */
  public static final Parcelable.Creator<VpnConnection> CREATOR = new Parcelable.Creator<VpnConnection>() {
      public VpnConnection createFromParcel(Parcel in) {
          return new VpnConnection(in); 
      }

      public VpnConnection[] newArray(int size) {
          return new VpnConnection[size];
      }
  };
  
  /**
   * Fills only fields still null, so values set by a constructor before this call are kept.
   */
  private void initDefaults()
  {
    if (mCertAuthMode == null)
      mCertAuthMode = CertAuthMode.Automatic;
    if (mType == null)
      mType = ConnectionType.Manual;
    if (mConnectProtocolType == null)
      mConnectProtocolType = ConnectProtocolType.Ssl;
  }

  public synchronized CertAuthMode GetCertAuthMode()
  {
    return mCertAuthMode;
  }

  public synchronized byte[] GetCertHash()
  {
    return mCertHash;
  }

  public synchronized String GetHost()
  {
    return mHost;
  }

  public synchronized String GetName()
  {
    return mName;
  }

  public synchronized ConnectionType GetType()
  {
    return mType;
  }

  public synchronized void SetCertAuthMode(CertAuthMode certAuthMode)
  {
    mCertAuthMode = certAuthMode;
  }

  /**
   * Switching to Manual sets the hash and name together so an equality check on Manual mode always
   * has a hash to compare; the array is stored without copying.
   */
  public synchronized void SetManualCertAuthMode(String certCommonName, byte[] certHash)
  {
    mCertAuthMode = CertAuthMode.Manual;
    mCertCommonName = certCommonName;
    mCertHash = certHash;
  }
  
  public synchronized void SetCertHash(byte[] certHash)
  {
    mCertHash = certHash;
  }

  public synchronized String GetProfileName()
  {
    return mProfileName;
  }

  public synchronized IPsecAuthMode GetIPsecAuthMode()
  {
    return mIPsecAuthMode;
  }

  public synchronized String GetIKEIdentity()
  {
    return mIKEIdentity;
  }
  public synchronized boolean GetIsIPsecUsed()
  {
    return (ConnectProtocolType.Ipsec == mConnectProtocolType);
  }

  public synchronized void SetProfileName(String profileName)
  {
    mProfileName = profileName;
  }

  public synchronized void SetHost(String host)
  {
    
    String IPSec_protocol = new String("ipsec://");
    if(host!=null && host.startsWith(IPSec_protocol))
    {
      host = host.substring(IPSec_protocol.length());
      SetConnectProtocolType(ConnectProtocolType.Ipsec);
    }
    mHost = host;
  }

  public synchronized void SetName(String host)
  {
    mName = host;
  }

  public synchronized void SetIPsecAuthMode(IPsecAuthMode mode)
  {
    mIPsecAuthMode = mode;
  }

  /**
   * Matches the mode text case-insensitively, so "eap-md5" selects EAP-MD5; any unrecognized text
   * falls back to EAP-AnyConnect with a warning. The argument must not be null.
   */
  public synchronized void SetIPsecAuthModeViaURI(String mode)
  {
    if (mode.equalsIgnoreCase("EAP-AnyConnect") )
      mIPsecAuthMode = IPsecAuthMode.USER_AUTH_IKE_EAP_ANYCONNECT;
    else if (mode.equalsIgnoreCase("EAP-GTC"))
      mIPsecAuthMode = IPsecAuthMode.USER_AUTH_IKE_EAP_GTC;  
    else if (mode.equalsIgnoreCase("EAP-MD5"))
      mIPsecAuthMode = IPsecAuthMode.USER_AUTH_IKE_EAP_MD5;
    else if (mode.equalsIgnoreCase("EAP-MSCHAPv2"))
      mIPsecAuthMode = IPsecAuthMode.USER_AUTH_IKE_EAP_MSCHAPv2;
    else if (mode.equalsIgnoreCase("IKE-RSA"))
      mIPsecAuthMode = IPsecAuthMode.USER_AUTH_IKE_RSA;
    else {
    	 mIPsecAuthMode = IPsecAuthMode.USER_AUTH_IKE_EAP_ANYCONNECT;
        AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "set IPsec Authentication Mode as default: EAP-AnyConnect");
	}
  }

  public synchronized void SetIKEIdentity(String ikeID)
  {
    mIKEIdentity = ikeID;
  }
  
  /**
   * false always selects Ssl, whatever the protocol was before.
   */
  public synchronized void SetIsIPsecUsed(boolean isUsed)
  {
   if (isUsed) 
    mConnectProtocolType = ConnectProtocolType.Ipsec;
   else
    mConnectProtocolType = ConnectProtocolType.Ssl;
  }

  public synchronized String GetCertCommonName()
  {
    return mCertCommonName;
  }
  
  public synchronized void SetCertCommonName(String commonName)
  {
    mCertCommonName = commonName;
  }  

  /**
   * Treats two entries as equal when they carry the same ID, ignoring case; otherwise they must
   * match on every setting. Names and hosts must be non-null on both sides for the field
   * comparison.
   */
  public boolean equalsIgnoreIDInequality( Object obj )
  {
    if( this == obj )
    {
      return true;
    }
    if( obj == null )
    {
      return false;
    }
    if( obj.getClass() != getClass() )
    {
      return false;
    }
    VpnConnection other = (VpnConnection) obj;
    // When both IDs are present and match ignoring case, the method returns true at once without
    // comparing any other field; a missing or differing ID falls through to the comparison.
    if( (other.GetId() == null) || (mId == null) || (!other.GetId().toLowerCase().equals(mId.toLowerCase()) ) ) 
    {
      if( !other.GetName().toLowerCase().equals( mName.toLowerCase() ) )
      {
        return false;
      }
      if( !other.GetHost().toLowerCase().equals( mHost.toLowerCase()) )
      {
        return false;
      }
      if( other.GetCertAuthMode() != mCertAuthMode )
      {
        return false;
      }
      if( other.GetType() != mType )
      {
        return false;
      }
      if( other.GetConnectProtocol() != mConnectProtocolType)
      {
        return false;
      }
      if( other.GetIPsecAuthMode() != mIPsecAuthMode)
      {
        return false;
      }      
      // TextUtils.equals treats two null identities as equal, unlike the name and host checks
      // above.
      if( !TextUtils.equals( other.GetIKEIdentity(), mIKEIdentity ) )
      {
        return false;
      }      
      // The hash is compared only when this entry uses Manual mode, and the profile name only when
      // this entry was imported from a profile; both checks key on this object's mode and type.
      if( (CertAuthMode.Manual == mCertAuthMode) && !Arrays.equals( mCertHash, other.GetCertHash() ) )
      {
        return false;
      }
      if( (ConnectionType.Profile_Imported == mType) && !other.GetProfileName().equals( mProfileName ) )
      {
        return false;
      }
    }
    return true;
  }
  
  /**
   * A narrower match used for profile imports: name and host ignoring case, plus type, plus
   * profile name for imported entries. ID, certificate, protocol and IPsec settings are ignored,
   * so re-importing an entry whose only change is one of those still counts as a duplicate.
   */
  public boolean IsProfileImportDupeOf(VpnConnection other)
  {
    return (other.GetName().toLowerCase().equals( mName.toLowerCase() ) &&
            other.GetHost().toLowerCase().equals( mHost.toLowerCase()) &&
            other.GetType() == mType &&
            (ConnectionType.Profile_Imported != mType || other.GetProfileName().equals( mProfileName ) ));
  }
  
  /**
   * Builds a multi-line debug dump with one field per line; the labels run straight into their
   * values with no separator.
   */
  public String GetDescription()
  {
    String att = "";
    
    att += "object ref is" + toString() + "\n"; 
    att += "ID is" + mId + "\n";
    att += "ConnectionType" + mType.toString() + "\n";
    att += "mName is" + mName + "\n";
    att += "mHost is" + mHost + "\n";
    att += "mCertAuthMode is" + mCertAuthMode.toString() + "\n";
    att += "mCertCommonName is" + mCertCommonName + "\n";
    att += "mProfileName is" + mProfileName + "\n";
    att += "mIPsecAuthMode is" + mIPsecAuthMode.toString() + "\n";
    att += "mConnectProtocolType is" + mConnectProtocolType.toString() + "\n";
    att += "mIKEIdentity is" + mIKEIdentity + "\n";
    return att;
  }

  public synchronized ConnectProtocolType GetConnectProtocol()
  {
    return mConnectProtocolType;
  }
  
  public synchronized void SetConnectProtocolType(ConnectProtocolType mode)
  {
    mConnectProtocolType = mode;
  }
  
  /**
   * Converts back to the native HostEntry form: the hash is re-encoded as a hex string, and the
   * connection type is reduced to a profile-imported flag. The host keeps any user group appended
   * by the HostEntry constructor.
   */
  public synchronized HostEntry GetHostEntry()
  {
    HostEntry he = new HostEntry();
    he.name = mName;
    he.host = mHost;
    he.certificateAuthMode = mCertAuthMode;
    he.certHash = ByteUtils.bytesToHexString(mCertHash);
    he.certCommonName = mCertCommonName;
    he.IPsecureAuthMode = mIPsecAuthMode;
    he.protocol = mConnectProtocolType;
    he.ikeIdentity = mIKEIdentity;
    he.isProfileImported = (ConnectionType.Profile_Imported == mType);
    return he;
  }
}
