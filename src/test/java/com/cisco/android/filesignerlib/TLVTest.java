/*
 * Writes two entries into a TLV buffer and reads each one back by its type. It checks that a type
 * never written yields null, and that SetTlv refuses the same buffer with its last byte removed.
 */
package com.cisco.android.filesignerlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class TLVTest {
	@Test
	public void writtenEntriesReadBackByTypeAndTruncationIsRefused() {
		TLV tlv = new TLV();
		tlv.AddAttribute(new TLV.NonBasicTLV((short) 3, new byte[] { 1, 2, 3 }));
		tlv.AddAttribute(new TLV.NonBasicTLV((short) 7, new byte[] { 9 }));
		byte[] wire = tlv.GetTlv();

		TLV read = new TLV();
		read.SetTlv(wire);
		assertArrayEquals(new byte[] { 1, 2, 3 }, read.GetInfoByType((short) 3));
		assertArrayEquals(new byte[] { 9 }, read.GetInfoByType((short) 7));
		assertNull(read.GetInfoByType((short) 5));

		// Dropping one byte leaves the last entry shorter than its length field says, so SetTlv
		// has to throw IllegalArgumentException.
		byte[] cut = java.util.Arrays.copyOf(wire, wire.length - 1);
		try {
			read.SetTlv(cut);
			fail("a truncated entry must be refused");
		} catch (IllegalArgumentException expected) {
		}
	}
}
