/*
 * Pairs stored certificate info (DER bytes, id, group, type and property) with an X509Certificate
 * parsed from those bytes and its subject short name, and makes the pair parcelable. The copying
 * constructor and the Parcel constructor both finish in initialize, which parses derBlob with the
 * platform CertificateFactory. If parsing fails, the parsed certificate and short name stay null
 * while the raw fields remain usable. Group prefixes tell which store a certificate belongs to,
 * and isReadOnly is the same as the system-store check.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.common.X509NameParser;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.ManagedCertInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class ManagedCertificate extends ManagedCertInfo implements Parcelable {
	private static final String ENTITY_NAME = "ManagedCertificate";
	/**
	 * Null whenever derBlob could not be parsed as an X.509 certificate.
	 */
	private X509Certificate mCert;
	private String mSubjectShortName;
	private static final String PREFIX_SYSTEM = "SYS/";
	private static final String PREFIX_ANYCONNECT = "AC/";
	private static final String PREFIX_KEYCHAIN = "KEYCHAIN/";
	private static final String PREFIX_CISCO_DEVICE = "CISCO_DEVICE/";

	public ManagedCertificate(ManagedCertInfo other) {
		// Without DER bytes nothing can be parsed or hashed, so construction is refused.
		if (other.derBlob == null) {
			throw new IllegalArgumentException("no DER blob provided");
		}

		// Fields are assigned, not cloned, so this object and other share the same byte array.
		derBlob = other.derBlob;
		id = other.id;
		group = other.group;
		certType = other.certType;
		certProperty = other.certProperty;

		initialize();
	}

	private ManagedCertificate(Parcel in) {
		readFromParcel(in);
	}

	private void initialize() {
		mCert = derToX509Certificate(derBlob);
		if (mCert != null) {
			// Reached only after a successful parse; otherwise mSubjectShortName stays null.
			X509NameParser parser = new X509NameParser(mCert.getSubjectDN());
			mSubjectShortName = parser.getShortName();
		}
	}

	private X509Certificate derToX509Certificate(byte[] derBlob) {
		try {
			// Parse and stream errors are logged and turned into a null return instead of
			// propagating to the constructor.
			CertificateFactory certFactory = CertificateFactory.getInstance("X509");
			ByteArrayInputStream inStream = new ByteArrayInputStream(derBlob);
			X509Certificate certificate = (X509Certificate) certFactory.generateCertificate(inStream);
			inStream.close();
			return certificate;
		} catch (CertificateException e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
					"derToX509Certificate: CertificateException while parsing certificate: " + e);
		} catch (IOException e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
					"derToX509Certificate: IOException while parsing certificate: " + e);
		}
		return null;
	}

	public byte[] GetDerBlob() {
		return derBlob;
	}

	public byte[] GetHash() {
		MessageDigest md;
		byte[] hash = null;

		try {
			// Digests the raw DER bytes with SHA-1, giving 20 bytes; if the algorithm is
			// unavailable the error is logged and null is returned.
			md = MessageDigest.getInstance("SHA1");
			md.reset();
			md.update(derBlob);
			hash = md.digest();
		} catch (NoSuchAlgorithmException e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "NoSuchAlgorithmException in GetHash");
		}
		return hash;
	}

	public String GetId() {
		return id;
	}

	public String GetGroup() {
		return group;
	}

	public int GetCertType() {
		return certType;
	}

	public int GetCertProperty() {
		return certProperty;
	}

	public X509Certificate GetX509() {
		return mCert;
	}

	public String getSubjectShortName() {
		return mSubjectShortName;
	}

	/*
	 * * Determine whether the certificate is part of the system. Returns true
	 * if the certificate is in the SYS group and false otherwise.
	 */
	public boolean isSystemCert() {
		if (group == null) {
			return false;
		}

		// This is a prefix match: a group of "SYS/x" counts as a system certificate, while
		// "SYSTEM" and null do not.
		return group.startsWith(PREFIX_SYSTEM);
	}

	public boolean isAnyConnectCert() {
		if (group == null) {
			return false;
		}

		return group.startsWith(PREFIX_ANYCONNECT);
	}

	public boolean isKeyChainCert() {
		if (group == null) {
			return false;
		}

		return group.startsWith(PREFIX_KEYCHAIN);
	}
	
	public boolean isCiscoDeviceCert() {
		if (group == null) {
			return false;
		}

		return group.startsWith(PREFIX_CISCO_DEVICE);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	private void readFromParcel(Parcel in) {

		// The length is read first so the array can be sized before readByteArray fills it, and
		// the dataAvail bound rejects lengths beyond the remaining bytes.
		int derLength = in.readInt();
		if (derLength < 0 || derLength > in.dataAvail()) {
			throw new BadParcelableException("invalid DER blob length: " + derLength);
		}
		derBlob = new byte[derLength];
		in.readByteArray(derBlob);
		// The remaining fields are read in the exact order writeToParcel writes them.
		id = in.readString();
		group = in.readString();
		certType = in.readInt();
		certProperty = in.readInt();

		// Only raw fields travel in the parcel, so the certificate is parsed again on the
		// receiving side.
		initialize();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeByteArray records its own length too, so the blob's length appears twice;
		// readByteArray needs it to match the array sized from the first copy.
		dest.writeInt(derBlob.length);
		dest.writeByteArray(derBlob);
		dest.writeString(id);
		dest.writeString(group);
		dest.writeInt(certType);
		dest.writeInt(certProperty);
	}

	public static final Parcelable.Creator<ManagedCertificate> CREATOR = new Parcelable.Creator<ManagedCertificate>() {
		public ManagedCertificate createFromParcel(Parcel in) {
			return new ManagedCertificate(in);
		}

		public ManagedCertificate[] newArray(int size) {
			return new ManagedCertificate[size];
		}
	};

	/**
	 * Determine whether the certificate is read-only. Returns true if the
	 * certificate is a system certificate.
	 */
	public boolean isReadOnly() {
		// Only certificates whose group starts with the system prefix are read-only.
		return isSystemCert();
	}
}
