/*
 * Builds and reads a code-signing record kept as a TLV list: a fixed cookie, a certificate,
 * intermediate certificates and signatures keyed by file type. Writers add entries with AddCookie,
 * SetCert, AddImCert and SetSignature, then serialize with GetCodeSignTlv. Readers pass received
 * bytes to SetCodeSignTlv, check IsValid against the cookie, then fetch certificates and
 * signatures by type. A signature's type is derived from the file's base name by
 * GetTlvFileTypeFromFile.
 */
package com.cisco.android.filesignerlib;

import java.io.File;

public class CodeSignTlv {

	/**
	 * Type codes written to the stream; all stay below 0x8000, so TLV accepts them as non-basic
	 * entries, and 0 marks an unsupported file.
	 */
	private static final short TYPE_INVALID = 0x0000;
	private static final short TYPE_COOKIE = 0x0001;
	private static final short TYPE_CERTIFICATE = 0x0002;
	private static final short TYPE_IM_CERTIFICATE = 0x0003;
	private static final short TYPE_DATE = 0x0004;
	private static final short TYPE_SIGNATURE_VPNDOWNLOADER_BIN = 0x0064;
	private static final short TYPE_SIGNATURE_VPNDOWNLOADER_SH = 0x0065;
	private static final short TYPE_VPNAGENT = 0x0066;
	private static final short TYPE_SIGNATURE_NATIVE_ARCHIVE = 0x006c;

	private final static String STR_VPNDOWNLOADER_BIN = "vpndownloader";
	private final static String STR_VPNDOWNLOADER_SH = "vpndownloader.sh";
	private final static String STR_NATIVE_ARCHIVE = "anyconnect_native_component.zip";

	/**
	 * Stored under TYPE_COOKIE by AddCookie; IsValid accepts a record only when that entry equals
	 * exactly this text.
	 */
	private final static String COOKIE = "S!cV!j!dqeayIVDMPT!A!kfkjvddSBJJJ!V!eznRGBF";

	/**
	 * Holds every entry; each accessor here delegates to it, so this is the only state.
	 */
	private TLV mTlv;

	public CodeSignTlv(LogInterface logger) {
		mTlv = new TLV();
		mTlv.setLogger(logger);
	}

	public byte[] GetCodeSignTlv() {
		return mTlv.GetTlv();
	}

	/**
	 * Replaces all previously added entries with those parsed from bBuffer; malformed bytes make
	 * TLV throw IllegalArgumentException.
	 */
	public void SetCodeSignTlv(byte[] bBuffer) {
		mTlv.SetTlv(bBuffer);
	}

	public boolean IsValid() {
		boolean bValid = false;
		byte[] buffCookie = mTlv.GetInfoByType(TYPE_COOKIE);
		// Both AddCookie and this check use the platform default charset, and only the first
		// cookie entry is compared.
		if (buffCookie != null
				&& new String(buffCookie).compareTo(COOKIE) == 0) {
			bValid = true;
		}
		return bValid;
	}

	public byte[] GetCert() {
		return mTlv.GetInfoByType(TYPE_CERTIFICATE);
	}

	public void SetCert(byte[] bCert) throws IllegalArgumentException {

		if (bCert == null) {
			throw new IllegalArgumentException(
					"CodeSignTlv.SetCert - certBytes must not be null");
		}

		// Appends rather than replaces; GetCert returns the first certificate entry, so a later
		// SetCert does not change what GetCert reports.
		mTlv.AddAttribute(new TLV.NonBasicTLV(TYPE_CERTIFICATE, bCert));
	}

	public byte[] GetImCert() {
		return mTlv.GetInfoByType(TYPE_IM_CERTIFICATE);
	}

	public void AddImCert(byte[] bImCert) throws IllegalArgumentException {

		if (bImCert == null)
			throw new IllegalArgumentException(
					"CodeSignTlv.AddImCert - certBytes must not be null");

		// Several intermediate certificates can be appended, but GetImCert returns only the first.
		mTlv.AddAttribute(new TLV.NonBasicTLV(TYPE_IM_CERTIFICATE, bImCert));
	}

	/*
	 * Return the signature stored for the given TLV type, or null when the
	 * type is TYPE_INVALID or no such entry exists.
	 */
	public byte[] GetSignatureForFileType(short sFileType) {
		byte[] bSignature = null;
		// Callers normally pass the result of GetTlvFileTypeFromFile, which gives TYPE_INVALID for
		// unknown names.
		if (sFileType != TYPE_INVALID)
			bSignature = mTlv.GetInfoByType(sFileType);
		return bSignature;
	}

	/*
	 * The file name must be one of the supported names: "vpndownloader.sh",
	 * "vpndownloader" or "anyconnect_native_component.zip".
	 */
	public void SetSignature(String filePath, byte[] bSignature)
			throws IllegalArgumentException, CodeSignException {
		if (filePath == null) {
			throw new IllegalArgumentException("filePath must not be null");
		}

		if (bSignature == null) {
			throw new IllegalArgumentException(
					"Signature buffer must not be null");
		}

		short sTlvType = GetTlvFileTypeFromFile(filePath);
		// 0 equals TYPE_INVALID, returned for any base name other than the three supported ones.
		if (sTlvType == 0) {
			throw new CodeSignException(filePath
					+ "is not supported for signing");
		}

		mTlv.AddAttribute(new TLV.NonBasicTLV(sTlvType, bSignature));

	}

	public void AddCookie() {
		mTlv.AddAttribute(new TLV.NonBasicTLV(TYPE_COOKIE, COOKIE.getBytes()));
	}

	public short GetTlvFileTypeFromFile(String file)
			throws IllegalArgumentException {
		short fileTypeTlv = TYPE_INVALID;

		if (file == null) {
			throw new IllegalArgumentException(
					"File parameter can not be null");
		}

		String filename = file;

		// Only the platform separator is stripped, e.g. "/data/app/vpndownloader.sh" becomes
		// "vpndownloader.sh" where the separator is '/'; the name match that follows is exact and
		// case-sensitive.
		if (file.lastIndexOf(File.separatorChar) >= 0) {
			filename = filename.substring(file
					.lastIndexOf(File.separatorChar) + 1);
		}

		if (filename.compareTo(STR_VPNDOWNLOADER_SH) == 0) {
			fileTypeTlv = TYPE_SIGNATURE_VPNDOWNLOADER_SH;
		} else if (filename.compareTo(STR_VPNDOWNLOADER_BIN) == 0) {
			fileTypeTlv = TYPE_SIGNATURE_VPNDOWNLOADER_BIN;
		} else if (filename.compareTo(STR_NATIVE_ARCHIVE) == 0) {
			fileTypeTlv = TYPE_SIGNATURE_NATIVE_ARCHIVE;
		}
		return fileTypeTlv;
	}

}
