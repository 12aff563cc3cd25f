/*
 * Wraps a certificate kept as raw DER bytes so it can pass between Android components in a Parcel
 * and be turned back into an X509Certificate when needed. Each query parses the bytes again
 * through GetX509, which logs the problem and returns null when the bytes are missing or
 * malformed. GetHash digests the stored bytes with SHA-1, and isValid and toString build on
 * GetX509. The parcel layout is a length int followed by the byte array; writeToParcel writes it,
 * and the private constructor reads it back when CREATOR is used.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.common.X509NameParser;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

public class VpnCertificate implements Parcelable
{

	private static String ENTITY_NAME = "VpnCertificate";
	
	/**
	 * This array is the object's only state. The public constructor stores the caller's array as
	 * is, not a copy, and a null array leads GetX509 and GetHash to log the case and return null.
	 */
	private byte [] mCertDER;
	private VpnCertificate(Parcel in)
	{
		readFromParcel(in);
	}
	private void readFromParcel(Parcel in)
	{
		byte [] tmp;
		// Reads the length that writeToParcel wrote first, then fills an array of exactly that
		// size; this order must match the writer.
		int len = in.readInt();
		tmp = new byte[len];
		in.readByteArray(tmp);
		mCertDER = tmp;
	}

	
	public VpnCertificate(byte [] DER)
	{
		
		mCertDER = DER;
	}
	
	public X509Certificate GetX509()
	{
		X509Certificate cert = null;
		
		if (mCertDER == null)
		{
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
					"unexpected null DER in GetX509");
		}
		else
		{
			try
			{
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				InputStream bais = new ByteArrayInputStream(mCertDER);
				
				// Parse failures are caught below and only logged, so cert stays null and callers
				// must check the result.
				cert = (X509Certificate) cf.generateCertificate(bais);
				
				bais.close();
				
			}
			catch(IOException e)
			{
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
						"IOException in GetX509");
			}
			catch(CertificateException e)
			{
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
						"CertificateException in GetX509");
				
			}
		}
		
		return cert;
	}
	
	public byte [] GetHash()
	{
		byte [] hash = null;
		
		if (mCertDER == null)
		{
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
					"unexpected null DER in GetHash");
		}
        else
        {
			try
		    {
		        // The hash covers the raw DER bytes and is 20 bytes long for SHA-1; it stays null
		        // if the algorithm is unavailable.
		        MessageDigest sha1 = MessageDigest.getInstance("SHA1");
		        sha1.reset();
		        sha1.update(mCertDER);
		        hash = sha1.digest();
		    }
		    catch (NoSuchAlgorithmException e)
		    {
			 	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
			 			"NoSuchAlgorithmException in GetHash");
		    }
        }
		
		return hash;
	}
	
	public String getCommonName()
	{
		String cn = null;
		X509Certificate cert = GetX509();
		X509NameParser parser = new X509NameParser(cert.getSubjectDN());
		
		cn = parser.getShortName();
		
		return cn;
	}
	
	public boolean isValid()
	{
		boolean validity = false;

		try
		{
			// A certificate that cannot be parsed counts as not valid. checkValidity compares its
			// validity dates with the current time, and either date exception leaves the result
			// false.
			X509Certificate cert = GetX509();
			if (cert != null)
			{
				cert.checkValidity();
				validity = true;
			}
		}
		catch(CertificateExpiredException e)
		{
            //do nothing, leave validity at false
        }
		catch(CertificateNotYetValidException e)
        {
            //do nothing, leave validity at false
        }
		
		return validity;
	}
	
	@Override
	public String toString()
	{
        String result = "";
        X509Certificate cert = GetX509();
        if (cert == null)
        {
            result = "Empty certificate";
        }
        else
        {
            // For a parsed certificate, the text is the subject's distinguished name; otherwise it
            // is the fixed placeholder above.
            result = cert.getSubjectDN().getName();
        }
		return result;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeInt(mCertDER.length);
		out.writeByteArray(mCertDER);
	}
	
	
	public static final Parcelable.Creator<VpnCertificate> CREATOR =
			new Parcelable.Creator<VpnCertificate>()
	{

		@Override
		public VpnCertificate createFromParcel(Parcel source)
		{
			return new VpnCertificate(source);
		}

		@Override
		public VpnCertificate[] newArray(int size)
		{
			return new VpnCertificate[size];
		}
		
	};
}
