/*
 * Checks whether a file is a bash script, a 32-bit little-endian x86 ELF binary or a zip archive,
 * and feeds its signed content into a java.security.Signature. For bash and ELF files the signed
 * content is everything before a base length, and the code-sign TLV is appended from that offset
 * to the end of the file. That base length comes from a BASH_BASE_SIZE= field or from the end of
 * the ELF section header table. A zip file is hashed whole. open must run first: it caches the
 * path and the first 4096 header bytes, and every type check, offset calculation and GetTlv call
 * depends on them.
 */
package com.cisco.android.nchs.codesign;

import com.cisco.android.filesignerlib.BinaryFile;
import com.cisco.android.filesignerlib.CodeSignException;
import com.cisco.android.filesignerlib.CodeSignTlv;
import com.cisco.android.filesignerlib.LogInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.Signature;
import java.security.SignatureException;
import java.util.zip.ZipFile;

public class VerifySignFile {
	private LogInterface mLogger = null;
	private byte[] mVerificationBytes = null;
	private CodeSignTlv mCsTlv = null;
	private String mSignedFilePath = null;
	/**
	 * Size of the cached header buffer and of each read chunk (4096 bytes); the bash parsing only
	 * looks at the first 1000 of these bytes.
	 */
	private static final int FILE_READ_BUFFER_SIZE = 0x1000;
	
	public VerifySignFile(LogInterface logger) {
		mLogger = logger;
	}
	/**
	 * If GetTlv throws, the path and header bytes already belong to the new file while mCsTlv
	 * stays null.
	 */
	public void open(String path) throws FileNotFoundException, CodeSignException {
		// GetTlv returns mCsTlv whenever it is non-null, so clearing it here stops a reopen from
		// keeping the previous file's TLV.
		if(mVerificationBytes != null) mCsTlv = null;
		mSignedFilePath = path;
		mVerificationBytes = new byte[FILE_READ_BUFFER_SIZE];
		BinaryFile.Read(mSignedFilePath, mVerificationBytes);
		mCsTlv = GetTlv();
	}
	
	/**
	 * The checks run in order bash, ELF, zip, so a file matching more than one type takes the
	 * first branch. Returns false only when hashing fails; an unrecognised file throws.
	 */
	public boolean addFileContentsToSignatureHash(Signature sig)
		throws FileNotFoundException, CodeSignException {
		
		boolean ok;
		if(IsBashFile()) {
			ok = hashTLVEmbeddedFile(sig);
		}
		else if(isElfFile()) {	
			ok = hashTLVEmbeddedFile(sig);
		}
		else if(isZipFile()) {
			ok = hashZipFile(sig);
		}
		else {
			throw new CodeSignException("Only support signable bash, binary, or zip files");
		}
		return ok;
	}
	
	/**
	 * Feeds the whole file in 4096-byte chunks until ReadNextChunk returns -1. That final -1 pass
	 * goes through updateSignatureWithBytes, which logs it and returns true, so the loop ends
	 * normally and the method returns true.
	 */
	private boolean hashZipFile(Signature sig)
		throws FileNotFoundException {
			
			boolean ok = false;
			FileInputStream fis = BinaryFile.openFile(mSignedFilePath);
			if(null != fis) {
				byte[] buffer = new byte[FILE_READ_BUFFER_SIZE]; 
				int read;
				do  {
					read = BinaryFile.ReadNextChunk(fis, buffer);
					if(false == updateSignatureWithBytes(sig, buffer, read, FILE_READ_BUFFER_SIZE)) {
						try { fis.close(); } catch (IOException e) { mLogger.log("IOException occurred when closing zip file " + e); }
						return ok;
					}
				} while( -1 != read );
				
				try {
					fis.close();
				} catch (IOException e) { mLogger.log("IOException occurred when closing zip file " + e); }
				ok = true;
			}
			else {
				mLogger.log("Could not open file.");
			}
			return ok;
		}
	
	
	
	/**
	 * Hashes bytes 0 to tlvOffset-1 so the appended TLV stays out of the signature. Each buffer is
	 * sized to min(4096, remaining) so no read crosses into the TLV: an offset of 4496 reads 4096
	 * bytes and then 400.
	 */
	private boolean hashTLVEmbeddedFile(Signature sig)
		throws FileNotFoundException {
	
		boolean ok = false;
		FileInputStream fis = BinaryFile.openFile(mSignedFilePath);
		if(null != fis) {
			int tlvOffset;
			try {
				tlvOffset = getTLVOffset();
			} catch (CodeSignException e) {
				mLogger.log("CodeSignException: " + e);
				try { fis.close(); } catch (IOException ioe) { }
				return ok;	
			}
			long fileLength = new File(mSignedFilePath).length();
			// An offset equal to the file length is accepted here, and then the whole file is
			// hashed; GetTlv instead rejects that case as unsigned.
			if( tlvOffset < 0 || tlvOffset > fileLength ) {
				mLogger.log("Invalid TLV offset " + tlvOffset + " for file of length " + fileLength);
				try {
					fis.close();
				} catch (IOException e) { }
				return ok;
			}
			int currentBufferSize, read;
			int remaining = tlvOffset;
			while( remaining > 0 ) {
				currentBufferSize = (FILE_READ_BUFFER_SIZE < remaining) ?
						FILE_READ_BUFFER_SIZE: remaining;
				byte[] buffer = new byte[currentBufferSize]; 
				read = BinaryFile.ReadNextChunk(fis, buffer);
				if(false == updateSignatureWithBytes(sig, buffer, read, currentBufferSize)) {
					try { fis.close(); } catch (IOException e) { }
					return ok;	
				}
				// A short file can return EOF before remaining reaches zero; the loop then stops
				// and still reports success.
				if( read <= 0 ) {
					break;
				}
				remaining -= read;
			}
			
			try {
				fis.close();
			} catch (IOException e) { }	
			ok = true;
		}
		else {
			mLogger.log("Could not open file.");
		}
		return ok;
	}
		
	/**
	 * Returns false only when the Signature throws. A -1 read counts as success and adds nothing.
	 */
	private boolean updateSignatureWithBytes(Signature sig, byte[] bytes, int read, int expectedReadAmount) { 
		boolean ok = true;
		if( -1 == read ) { // Reached end of file	
			mLogger.log("EOF reached, not updating signature");
		}
		else if( read == expectedReadAmount ) {	
			try {
				sig.update(bytes);
			} catch (SignatureException e) {
				mLogger.log("SignatureException: " + e);
				ok = false;
			}
		}
		else {	
			byte[] temp = new byte[read];
			System.arraycopy(bytes, 0, temp, 0, read);
			try {
				sig.update(temp);
			} catch (SignatureException e) {
				mLogger.log("SignatureException: " + e);
				ok = false;
			}	
		}
		return ok;
	}
	
	/**
	 * Computes the TLV offset from the cached header bytes, then reads and parses from that offset
	 * to end of file. For example, offset 4496 in a 5000-byte file gives 504 TLV bytes. The result
	 * is not cached here; open stores it.
	 */
	public CodeSignTlv GetTlv() throws NullPointerException, CodeSignException {
		if( mVerificationBytes == null ) throw new NullPointerException("GetTlv - Signable file was not opened");
		CodeSignTlv csTlv;
		if(mCsTlv != null) {
			return mCsTlv;
		}
		//else continue and attempt to read the file
		File f = new File(mSignedFilePath);
		int tlvOffset = getTLVOffset();
		if( tlvOffset < 0 || tlvOffset > f.length() ) {
			throw new CodeSignException("TLV offset is outside of the file");
		}
		// An offset equal to the length means the bash size field was zero or the ELF headers end
		// exactly at the end of the file.
		if( tlvOffset == f.length() ) { // The file has not been signed yet
			throw new CodeSignException("File has not been signed, there is no signature structure attached to the file");
		}
		csTlv = new CodeSignTlv(mLogger);
		byte[] tlvBytes = getTLVBytesFromSignedFile(tlvOffset);
		if(tlvBytes == null) {
			throw new CodeSignException("tlv could not be read from file");
		}
		csTlv.SetCodeSignTlv( tlvBytes );
		return csTlv;
	}
	
	private byte[] getTLVBytesFromSignedFile(int offset) {
		return BinaryFile.readFromOffsetToEndOfFile(mSignedFilePath, offset);		
	}
	/**
	 * Always returns true. When no TLV is cached, a new one is built with a JavaLogger instead of
	 * mLogger; otherwise the existing object is re-parsed in place.
	 */
	public boolean SetTlv( byte[] tlvBytes ) throws IllegalArgumentException {
		if( tlvBytes == null ) {
			throw new IllegalArgumentException("byte[] parameter must not be null");
		}
		if( mCsTlv == null ) { // create a temporary logger
			mCsTlv = new CodeSignTlv( new JavaLogger() );
		}
		mCsTlv.SetCodeSignTlv( tlvBytes );
		
		return true;
	}
	/**
	 * Replaces the cached TLV object by reference, so later GetTlv calls return this caller-owned
	 * instance.
	 */
	public boolean SetTlv( CodeSignTlv csTlv ) throws IllegalArgumentException 
	{
		if( csTlv == null ) {
			throw new IllegalArgumentException("CodeSignTlv parameter must not be null");
		}
		mCsTlv = csTlv;
		
		return true;
	}
	
	/**
	 * Decodes the first 20 header bytes with the platform default charset, which is enough to hold
	 * the longer 11-character bash shebang.
	 */
	private boolean IsBashFile() throws NullPointerException {
		if(mVerificationBytes == null) throw new NullPointerException("IsBashFile - Sign File must have verification bytes read before checking type");
		boolean ok = false;
		String beginning = null;
		beginning = new String(mVerificationBytes, 0, 20);	
		ok = beginning.startsWith(m_strBashHeader_bash) || beginning.startsWith(m_strBashHeader_sh);
		return ok;
	}
	private boolean isElfFile() throws NullPointerException { 
		if(mVerificationBytes == null) throw new NullPointerException("isElfFile - Sign File must have verification bytes read before checking type");
		Elf32_Ehdr elf32Hdr = new Elf32_Ehdr(mVerificationBytes);
		return elf32Hdr.IsElfFile();
	}
	/**
	 * Ignores the cached bytes and opens the path with java.util.zip.ZipFile. Any IOException,
	 * including a format error, means the file is not a zip.
	 */
	private boolean isZipFile() throws NullPointerException {
		if(mVerificationBytes == null) throw new NullPointerException("isZipFile - Sign File must have verification bytes read before checking type");
		if(mSignedFilePath == null) throw new NullPointerException("isZipFile - Sign File name must be passed");
		
		boolean ok = false;
		try {
			new ZipFile(mSignedFilePath).close();
			ok = true;
		} catch (IOException e) {}
		return ok;
	}
	
	public int getTLVOffset() throws CodeSignException {
		//bash and elf files place the TLV byte array at the end of the base executable
		//zip files may not have the TLV placed directly at the end, and so other means must be used
		int offset;
		if( IsBashFile() ) {
			// The TLV starts right at the base length. For example, a base of 4496 gives an
			// offset of 4496.
			offset = GetBashBinaryLength();
		}
		else if( isElfFile() ) {
			offset = getElfBinaryLength();
		}
		else if( isZipFile() ) {
			throw new CodeSignException("Cannot embed TLV in zip file");
		}
		else {
			throw new CodeSignException("Only support signable bash, binary, or zip files");
		}
		return offset;
	}
	
	/**
	 * Returns the index just past the 15-character marker within the first 1000 header characters.
	 * A marker found at index 30 gives 45.
	 */
	private int GetBashBinarySizeOffset() throws CodeSignException {
		if(mVerificationBytes == null) throw new CodeSignException("SignFile has not been initialized.  Must call SignFile.open");
		String strVerificationBytes = new String(mVerificationBytes, 0, 1000);
		int bashOfsetLength = strVerificationBytes.indexOf("BASH_BASE_SIZE=");
		if( -1 == bashOfsetLength ) {
			throw new CodeSignException("Not a signable Bashe file");
		}
		return bashOfsetLength + mBashSize.length();
	}
	/**
	 * Takes exactly as many characters as the 10-character template after the marker and passes
	 * them to Integer.decode, so the field must read 0x plus eight hex digits. For example,
	 * 0x00001190 gives 4496. Malformed text makes Integer.decode throw NumberFormatException
	 * rather than CodeSignException.
	 */
	private int GetBashBinaryLength() throws CodeSignException {
		int bashOfsetSize = GetBashBinarySizeOffset();
		String strVerificationBytes = new String(mVerificationBytes, 0, 1000);
		String strBaseSize = strVerificationBytes.substring(bashOfsetSize, bashOfsetSize + bashSizeDefault.length());
		mLogger.debuglog("SignFile::GetBashBinaryLength strBaseSize = " + strBaseSize);
		Integer baseSizeObj = Integer.decode(strBaseSize);
		int baseSize = baseSizeObj;
		// A zero size is treated as "not yet signed": the file length is returned, which GetTlv
		// then reports as an unsigned file.
		if( baseSize == 0 ) {
			File f = new File(mSignedFilePath);
			baseSize = (int) f.length();
		}
		return baseSize;
	}
	
	/**
	 * The header is parsed again from the cached bytes and checked, so this throws for non-ELF
	 * input even when called directly.
	 */
	private int getElfBinaryLength() throws CodeSignException { 
		Elf32_Ehdr elf32Hdr = new Elf32_Ehdr(mVerificationBytes);
		if(!elf32Hdr.IsElfFile()) {
			throw new CodeSignException("Unable to retrieve length of non-Elf file");
		}
		int nElfFileSize = 0;
		nElfFileSize = elf32Hdr.GetElfBinaryLength();

		return nElfFileSize; 
	}

	private static final String m_strBashHeader_bash = "#!/bin/bash";
	private static final String m_strBashHeader_sh = "#!/bin/sh";
	
	private static final String mBashSize = "BASH_BASE_SIZE=";
	/**
	 * Its length, not its value, sets how many characters GetBashBinaryLength reads after the
	 * marker.
	 */
	private static final String bashSizeDefault = "0x00000000";
	
	/**
	 * Parses the 52-byte (0x34) ELF32 file header from the start of a byte array. A shorter array
	 * leaves every field zero, so IsElfFile returns false for it.
	 */
	private class Elf32_Ehdr {
		private static final int sizeOfElfHdr = 0x34;
		private static final int EI_NIDENT = 16;
		private static final int EI_MAG0		=	0;		/* File identification byte 0 index */
		private static final byte ELFMAG0		= 0x7f;		/* Magic number byte 0 */
		private static final int EI_MAG1		=  1;		/* File identification byte 1 index */
		private static final byte ELFMAG1		= 'E';		/* Magic number byte 1 */
		private static final int EI_MAG2		= 2;		/* File identification byte 2 index */
		private static final byte ELFMAG2		= 'L';		/* Magic number byte 2 */
		private static final int EI_MAG3		= 3;		/* File identification byte 3 index */
		private static final byte ELFMAG3		= 'F';		/* Magic number byte 3 */
		private static final int EI_CLASS		= 4;		/* File class byte index */
		private static final int ELFCLASSNONE	= 0;		/* Invalid class */
		private static final int ELFCLASS32	= 1;		/* 32-bit objects */
		private static final int ELFCLASS64	= 2;		/* 64-bit objects */
		private static final int ELFCLASSNUM = 3;
		private static final int EI_DATA		= 5;		/* Data encoding byte index */
		private static final int ELFDATANONE = 0; 
		private static final int ELFDATA2LSB	= 1;		/* 2's complement, little endian */
		private static final int ELFDATA2MSB	= 2;		/* 2's complement, big endian */
		private static final int ELFDATANUM = 3;
		private static final int EI_VERSION	= 6;		/* File version byte index */
		private static final int EI_OSABI		= 7; /* OS ABI identification */
		private static final int EI_ABIVERSION = 8; /* ABI version */
		private static final int EI_PAD		= 9;		/* Byte index of padding bytes */
		/* Values for e_machine, which identifies the architecture */
		private static final int EM_NONE		= 0;	/* No machine */
		private static final int EM_M32		= 1;	/* AT&T WE 32100 */
		private static final int EM_SPARC		=2;	/* SPARC */
		private static final int EM_386		= 3;	/* Intel 80386 */
		private static final int EM_68K		= 4;	/* Motorola 68000 */
		private static final int EM_88K		= 5;	/* Motorola 88000 */
		private static final int EM_486		= 6;  /* Intel 80486 */
		private static final int EM_860		= 7;	/* Intel 80860 */
		private static final int EM_MIPS		= 8;	/* MIPS RS3000 Big-Endian */
		
		private Elf32_Ehdr_struct elf32Struct = new Elf32_Ehdr_struct();	

		public Elf32_Ehdr(byte[] buffer) {
			if( sizeOfElfHdr <= buffer.length ) {
				ByteBuffer byteBuf = ByteBuffer.wrap(buffer);
				// Multi-byte fields are read as little endian, which agrees with IsElfFile
				// accepting only ELFDATA2LSB files.
				byteBuf.order(ByteOrder.LITTLE_ENDIAN);
				for(int i = 0; i < EI_NIDENT; ++i) {
					elf32Struct.e_ident[i] = byteBuf.get();
				}
				elf32Struct.e_type = byteBuf.getShort();
				elf32Struct.e_machine = byteBuf.getShort();
				elf32Struct.e_version = byteBuf.getInt();
				elf32Struct.e_entry = byteBuf.getInt();
				elf32Struct.e_phoff = byteBuf.getInt();
				elf32Struct.e_shoff = byteBuf.getInt();
				elf32Struct.e_flags = byteBuf.getInt();
				elf32Struct.e_ehsize = byteBuf.getShort();
				elf32Struct.e_phentsize = byteBuf.getShort();
				elf32Struct.e_phnum = byteBuf.getShort();
				elf32Struct.e_shentsize = byteBuf.getShort();
				elf32Struct.e_shnum = byteBuf.getShort();
				elf32Struct.s_shstrndx = byteBuf.getShort();
			}
		}
		public class Elf32_Ehdr_struct {
			public byte e_ident[] = new byte[EI_NIDENT];
			public short e_type;
			public short e_machine;
			public int e_version;
			public int e_entry;	/* Entry point */
			public int e_phoff;
			public int e_shoff;
			public int e_flags;
			public short e_ehsize;
			public short e_phentsize;
			public short e_phnum;
			public short e_shentsize;
			public short e_shnum;
			public short s_shstrndx;
		}
		/**
		 * Accepts only files with the ELF magic, 32-bit class, little-endian data and machine type
		 * 386.
		 */
		public boolean IsElfFile() {
			return ( ELFMAG0 == elf32Struct.e_ident[EI_MAG0] &&
					ELFMAG1 == elf32Struct.e_ident[EI_MAG1] &&
					ELFMAG2 == elf32Struct.e_ident[EI_MAG2] &&
					ELFMAG3 == elf32Struct.e_ident[EI_MAG3] &&
					ELFCLASS32 == elf32Struct.e_ident[EI_CLASS] &&
					ELFDATA2LSB == elf32Struct.e_ident[EI_DATA] &&
					EM_386 == elf32Struct.e_machine );
		}
		/**
		 * The end of the section header table is taken as the end of the base binary. For example,
		 * e_shoff 4096 plus 10 entries of 40 bytes gives 4496, where the appended TLV begins.
		 */
		public int GetElfBinaryLength() {
			return elf32Struct.e_shoff + (elf32Struct.e_shnum * elf32Struct.e_shentsize);
		}
	}
}
