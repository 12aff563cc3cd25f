/*
 * Encodes and decodes a flat list of type-length-value entries in big-endian order, kept in
 * insertion order. A basic entry is a 2-byte type with bit 0x8000 set followed by a 2-byte value;
 * a non-basic entry is a 2-byte type, a 2-byte length and that many value bytes. AddAttribute
 * appends entries and GetTlv concatenates their encodings, while SetTlv clears the list and
 * re-parses a byte array entry by entry. GetInfoByType returns the first matching value, and a
 * TlvHandle indexes entries for walking them with NextTlv and HasNextTlv.
 */
package com.cisco.android.filesignerlib;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TLV {

	/**
	 * Bytes in one header field; two fields make the 4-byte size of a basic entry and the prefix
	 * of a non-basic one.
	 */
	private static final int TLV_BASIC_SIZE = 2;

	/**
	 * Entries in insertion or parse order; GetTlv writes them in this order and handles index into
	 * it.
	 */
	private List<SingleTLV> mTlvList;
	/**
	 * Optional; only GetTlv logs, and a null logger means nothing is reported.
	 */
	private LogInterface mLogger;

	/**
	 * Mutable cursor holding a zero-based index into the entry list; NextTlv advances it in place.
	 */
	public static class TlvHandle {
		public int mTlvHandle;

		public TlvHandle() {
			mTlvHandle = 0;
		}
	}

	/**
	 * Caller-side form of a basic entry, with the value carried inline as 16 bits.
	 */
	public static class BasicTLV {
		public short mType;
		public short mValue;

		public BasicTLV(short sType, short sValue) {
			mType = sType;
			mValue = sValue;
		}

		public BasicTLV() {
			mType = 0;
			mValue = 0;
		}
	}

	/**
	 * Caller-side form of a variable-length entry; the constructor copies bValue, so later changes
	 * to the caller's array do not reach it.
	 */
	public static class NonBasicTLV {
		public short mType;
		public byte[] mValueBytes;

		public NonBasicTLV(short sType, byte[] bValue) {
			mType = sType;
			mValueBytes = new byte[bValue.length];
			System.arraycopy(bValue, 0, mValueBytes, 0, bValue.length);
		}

		public NonBasicTLV() {
			mType = 0;
			mValueBytes = null;
		}
	}

	public TLV() {
		mTlvList = new LinkedList<SingleTLV>();
	}

	public void setLogger(LogInterface logger) {
		this.mLogger = logger;
	}

	public String toString() {
		String strOut = "TLV [\n";
		for (int i = 0; i < mTlvList.size(); i++) {

			SingleTLV singleTlv = mTlvList.get(i);

			strOut += "\t" + singleTlv;
		}
		return strOut += "]";
	}

	/**
	 * Throws IndexOutOfBoundsException when the handle lies past the last entry.
	 */
	public boolean IsBasicValue(TlvHandle tlvHandle)
			throws IndexOutOfBoundsException {
		SingleTLV singleTLV = mTlvList.get(tlvHandle.mTlvHandle);
		return singleTLV.IsBasicValue();
	}

	/**
	 * Fills basicTLV from the entry at the handle; a non-basic entry there raises
	 * IllegalArgumentException.
	 */
	public void GetAttribute(TlvHandle tlvHandle, BasicTLV basicTLV)
			throws IndexOutOfBoundsException, IllegalArgumentException {

		SingleTLV singleTLV = mTlvList.get(tlvHandle.mTlvHandle);
		singleTLV.GetAttribute(basicTLV);
	}

	public void GetAttribute(TlvHandle tlvHandle, NonBasicTLV basicTLV)
			throws IndexOutOfBoundsException, IllegalArgumentException {

		SingleTLV singleTLV = mTlvList.get(tlvHandle.mTlvHandle);
		singleTLV.GetAttribute(basicTLV);
	}

	/**
	 * SingleTLV validates and copies before insertion, so a type with bit 0x8000 set is rejected
	 * and the list stays unchanged.
	 */
	public void AddAttribute(BasicTLV basicTLV) throws IllegalArgumentException {

		if (basicTLV == null) {
			throw new IllegalArgumentException("BasicTLV must not be null");
		}

		SingleTLV singleTlv = new SingleTLV();

		singleTlv.SetAttribute(basicTLV);

		// Add in the linked list.
		mTlvList.add(singleTlv);
	}

	public void AddAttribute(NonBasicTLV basicTLV)
			throws IllegalArgumentException {

		if (basicTLV == null) {
			throw new IllegalArgumentException("NonBasicTLV must not be null");
		}

		SingleTLV singleTlv = new SingleTLV();
		singleTlv.SetAttribute(basicTLV);

		// Add in the linked list.
		mTlvList.add(singleTlv);
	}

	public void NextTlv(TlvHandle nNextTlvHandle)
			throws IndexOutOfBoundsException {

		int nbEntries = mTlvList.size();
		// Refuses to move past the last entry: with 3 entries, a handle at 1 moves to 2, while one
		// at 2 throws and stays at 2.
		if (nbEntries <= nNextTlvHandle.mTlvHandle + 1) {
			throw new IndexOutOfBoundsException();
		}

		++nNextTlvHandle.mTlvHandle;
	}

	public boolean HasNextTlv(TlvHandle tlvHandle) {
		boolean hasNext = false;
		if (mTlvList.size() > tlvHandle.mTlvHandle + 1) {
			hasNext = true;
		}
		return hasNext;
	}

	public byte[] GetTlv() {

		// Summing sizes first lets one array of exact length be filled; an empty list returns null
		// rather than an empty array.
		int nSize = GetSize();

		if (nSize == 0)
			return null;

		byte[] pbOut = new byte[nSize];

		int nCurrentOffset = 0;

		for (Iterator<SingleTLV> it = mTlvList.iterator(); it.hasNext();) {

			SingleTLV singleTlv = it.next();

			byte[] pbTemp = singleTlv.GetBuffer();

			if (pbTemp != null) {
				System.arraycopy(pbTemp, 0, pbOut, nCurrentOffset,
						pbTemp.length);
				nCurrentOffset += pbTemp.length;
			} else {
				if (mLogger != null)
					mLogger.log("GetTlv singleTlv.GetBuffer return null");
			}
		}
		return pbOut;
	}

	public void SetTlv(byte[] bTlv) throws IllegalArgumentException {
		if (bTlv == null) {
			throw new IllegalArgumentException(
					"Must not pass byte[] equal to null");
		}

		// Reset the context.
		mTlvList.clear();

		// Convert to a ByteBuffer
		ByteBuffer buf = ByteBuffer.wrap(bTlv);

		// Each pass copies the remaining tail, lets SingleTLV parse one entry from its front, then
		// advances by that entry's encoded size. E.g. bytes 80 01 00 05 00 02 00 01 AA: the first
		// pass reads basic type 1 with value 5 and moves 4; the second reads type 2, length 1,
		// value AA and moves 5, reaching 9. A truncated tail throws after earlier entries were
		// already added.
		int nCurrentOffset = 0;

		// Go through the bytes.
		while (nCurrentOffset < bTlv.length) {
			SingleTLV singleTlv = new SingleTLV();

			// Copy the remaining bytes from the current offset
			byte pbTemp[] = new byte[bTlv.length - nCurrentOffset];

			((Buffer) buf).position(nCurrentOffset);

			// Read those bytes.
			buf.get(pbTemp, 0, pbTemp.length);

			// Set the attribute.
			singleTlv.SetBuffer(pbTemp);

			// Add in the linked list.
			mTlvList.add(singleTlv);

			// Advance past the parsed TLV; its size is never zero.
			nCurrentOffset += singleTlv.GetSize();

		}
	}

	/**
	 * @param sType
	 * @return byte array containing tlv parameter value or null if tlv
	 *         parameter is not found.
	 */
	public byte[] GetInfoByType(short sType) {

		// A basic value is returned as 2 big-endian bytes, e.g. value 5 gives 00 05, and a
		// non-basic value as a fresh copy.
		byte[] pbInfo = null;

		for (Iterator<SingleTLV> it = mTlvList.iterator(); it.hasNext();) {

			SingleTLV curTLV = it.next();

			if (curTLV.GetType() != sType)
				continue;

			if (curTLV.IsBasicValue()) {
				BasicTLV basicTlv = new BasicTLV();
				curTLV.GetAttribute(basicTlv);
				pbInfo = new byte[2];
				ByteBuffer buf = ByteBuffer.wrap(pbInfo);
				buf.putShort(basicTlv.mValue);

			} else {
				NonBasicTLV nonBasicTlv = new NonBasicTLV();
				curTLV.GetAttribute(nonBasicTlv);
				pbInfo = nonBasicTlv.mValueBytes;
			}
			// Stopping at the first match means later duplicates of a type are never returned.
			break;
		}

		return pbInfo;
	}

	private int GetSize() {

		int nSize = 0;

		for (Iterator<SingleTLV> it = mTlvList.iterator(); it.hasNext();) {
			SingleTLV singleTlv = it.next();
			nSize += singleTlv.GetSize();
		}
		return nSize;
	}

	// private class (Hidden to user)
	private class SingleTLV {

		/**
		 * High bit of the 16-bit type field, set on the wire only for basic entries, so types
		 * given by callers must keep it clear.
		 */
		private static final short TLV_ATTRIBUTE_FORMAT_BIT = (short) 0x8000;

		/**
		 * Selects whether mBasicValue or mValueBytes is meaningful; mValueBytes is null for basic
		 * entries.
		 */
		private boolean mIsBasicTlv;
		private short mType;
		private short mBasicValue;
		private byte[] mValueBytes;

		SingleTLV() {
			mIsBasicTlv = true;
			mType = 0;
			mBasicValue = 0;
			mValueBytes = null;
		}

		public String toString() {
			String str = "";
			if (mIsBasicTlv) {
				str += "Type[" + mType + "] Value[" + mBasicValue + "]";
			} else {
				str += "Type[" + mType + "] Length[" + mValueBytes.length
						+ "Value[" + new String(mValueBytes) + "]";
			}
			return str;
		}

		public boolean IsBasicValue() {
			return mIsBasicTlv;
		}

		public void SetAttribute(BasicTLV otherBasicTLV)
				throws IllegalArgumentException {
			if (otherBasicTLV == null) {
				throw new IllegalArgumentException("BasicTLV must not be null");
			}

			// The decoder tells entry kinds apart by this bit, so type 0x8001 would read back as
			// basic type 1.
			if (TLV_ATTRIBUTE_FORMAT_BIT == (otherBasicTLV.mType & TLV_ATTRIBUTE_FORMAT_BIT)) {
				throw new IllegalArgumentException("TLV format bit set");
			}

			// Resetting first drops any earlier value, so a reused entry carries only the new
			// kind's data.
			Clear();

			mIsBasicTlv = true;
			mType = otherBasicTLV.mType;
			mBasicValue = otherBasicTLV.mValue;
		}

		public void SetAttribute(NonBasicTLV otherBasicTLV)
				throws IllegalArgumentException {
			if (otherBasicTLV == null) {
				throw new IllegalArgumentException(
						"NonBasicTLV must not be null");
			}

			if (TLV_ATTRIBUTE_FORMAT_BIT == (otherBasicTLV.mType & TLV_ATTRIBUTE_FORMAT_BIT)) {
				throw new IllegalArgumentException("TLV format bit set");
			}

			Clear();

			mIsBasicTlv = false;
			mType = otherBasicTLV.mType;
			mValueBytes = new byte[otherBasicTLV.mValueBytes.length];
			System.arraycopy(otherBasicTLV.mValueBytes, 0, mValueBytes, 0,
					otherBasicTLV.mValueBytes.length);
		}

		public void GetAttribute(BasicTLV otherBasicTLV)
				throws IllegalArgumentException {

			if (otherBasicTLV == null) {
				throw new IllegalArgumentException("BasicTLV can not be null");
			}

			// This TLV must be a basic one.
			if (!mIsBasicTlv) {
				throw new IllegalArgumentException("Not a basic TLV field");
			}

			otherBasicTLV.mType = mType;
			otherBasicTLV.mValue = mBasicValue;
		}

		public void GetAttribute(NonBasicTLV otherBasicTLV)
				throws IllegalArgumentException {

			if (otherBasicTLV == null) {
				throw new IllegalArgumentException(
						"NonBasicTLV can not be null");
			}

			// This TLV must not be a basic one.
			if (mIsBasicTlv) {
				throw new IllegalArgumentException("A basic TLV field");
			}

			otherBasicTLV.mType = mType;
			otherBasicTLV.mValueBytes = new byte[mValueBytes.length];
			System.arraycopy(this.mValueBytes, 0, otherBasicTLV.mValueBytes, 0,
					mValueBytes.length);
		}

		public byte[] GetBuffer() {
			// Create a byte array to hold data
			byte[] tlvBuf = new byte[GetSize()];

			// Put it in the byte buffer
			ByteBuffer buf = ByteBuffer.wrap(tlvBuf);

			if (mIsBasicTlv) {
				// Set Type field to Type | TLV_ATTRIBUTE_FORMAT_BIT
				buf.putShort((short) (mType | TLV_ATTRIBUTE_FORMAT_BIT));
				buf.putShort(mBasicValue);
			} else {
				// Just put the values.
				buf.putShort(mType);
				// Type then length, e.g. type 2 with 3 value bytes encodes as 00 02 00 03 plus the
				// bytes, 7 in all.
				buf.putShort((short) mValueBytes.length);
				buf.put(mValueBytes);
			}
			return tlvBuf;
		}

		public void SetBuffer(byte[] tlvBytes)
				throws IllegalArgumentException {

			if (tlvBytes == null) {
				throw new IllegalArgumentException("byte[] must not be null");
			}

			// Wrap the byte[]
			ByteBuffer buf = ByteBuffer.wrap(tlvBytes);

			try {

				// The leftmost bit of the type marks a basic TLV.
				short sTinyTypeCheck = buf.getShort();

				mIsBasicTlv = (TLV_ATTRIBUTE_FORMAT_BIT == (sTinyTypeCheck & TLV_ATTRIBUTE_FORMAT_BIT));

				if (mIsBasicTlv) {
					// Strip the format bit to get the type.
					mType = (short) (sTinyTypeCheck & (~TLV_ATTRIBUTE_FORMAT_BIT));
					mBasicValue = buf.getShort();
				} else {

					// Type was read.
					mType = sTinyTypeCheck;

					// Read a short. Length of the value.
					short sLengthValue = buf.getShort();

					if (sLengthValue < 0)
						throw new IllegalArgumentException(
								"byte[] does not contains a valid TLV stream");

					// Read the value
					mValueBytes = new byte[sLengthValue];

					// Too few remaining bytes raise BufferUnderflowException, turned into
					// IllegalArgumentException below; bytes after this entry are ignored here, and
					// SetTlv uses GetSize to find the next one.
					buf.get(mValueBytes);
				}
			} catch (BufferUnderflowException e) {
				throw new IllegalArgumentException(
						"byte[] does not contains a valid TLV stream");
			}
		}

		public short GetType() {
			return mType;
		}

		private void Clear() {
			mIsBasicTlv = true;
			mType = 0;
			mBasicValue = 0;
			mValueBytes = null;
		}

		/**
		 * Gives the encoded length that SetTlv advances by and GetTlv allocates: 4 for basic,
		 * otherwise 4 plus the value length, e.g. 9 for 5 value bytes.
		 */
		private int GetSize() {
			// Basic TLV and non BasicTlv have there own size.
			return (mIsBasicTlv ? TLV_BASIC_SIZE * 2
					: TLV_BASIC_SIZE * 2 + mValueBytes.length);
		}
	}// End Private class
}
