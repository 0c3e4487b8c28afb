/*
 * Checks WtcMemoryStream's byte layout and bounds. Integers are written big-endian, and a string
 * is written as a 2-byte length followed by its UTF-8 bytes. The buffer grows while keeping what
 * it already holds, and a write past the length extends the length. A read beyond the length
 * throws IndexOutOfBoundsException.
 */
package com.zalvidor.wave.thinclient.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class WtcMemoryStreamTest {

	@Test
	public void writesBigEndianAndReadsBack() {
		WtcMemoryStream stream = new WtcMemoryStream();
		stream.writeInt8((byte) -2);
		stream.writeUInt16(0xABCD);
		stream.writeInt32(0x01020304);
		stream.writeUInt32(0xFFFFFFFEL);
		stream.writeString("h\u00e9");

		// The 16 bytes are int8 (1), uint16 (2), int32 (4), uint32 (4) and the string (a 2-byte
		// length plus 3 UTF-8 bytes, because é takes two).
		assertEquals(16, stream.getLength());
		assertArrayEquals(new byte[] { -2, (byte) 0xAB, (byte) 0xCD, 1, 2, 3, 4, -1, -1, -1, -2, 0, 3, 'h', (byte) 0xC3, (byte) 0xA9 },
				Arrays.copyOf(stream.getBuffer(), 16));

		stream.setPosition(0);
		assertEquals(-2, stream.readInt8());
		assertEquals(0xABCD, stream.readUInt16());
		assertEquals(0x01020304, stream.readInt32());
		// 0xFFFFFFFE comes back as a positive long, which a signed int could not hold.
		assertEquals(0xFFFFFFFEL, stream.readUInt32());
		assertEquals("h\u00e9", stream.readString());
	}

	@Test
	public void growsKeepingContentAndWritesPastTheLength() {
		WtcMemoryStream stream = new WtcMemoryStream();
		stream.writeInt16((short) 0x1234);
		byte[] big = new byte[1000];
		Arrays.fill(big, (byte) 7);
		stream.write(big, 0, big.length);

		// The length is 2 bytes of int16 plus 1000 bytes of fill, and the first bytes survive the
		// growth.
		assertEquals(1002, stream.getLength());
		assertEquals(0x12, stream.getBuffer()[0]);
		assertEquals(7, stream.getBuffer()[1001]);

		// as WtcpMessagePool does: length 0, position after the 4-byte header
		stream.setLength(0);
		stream.setPosition(4);
		stream.writeInt8((byte) 9);
		assertEquals(5, stream.getLength());
		stream.setPosition(0);
		// Bytes 0 to 3 held 0x12, 0x34, 7 and 7 before. They read back as 0, so writing past a
		// shortened length clears the skipped gap.
		assertEquals(0, stream.readInt32());
		assertEquals(9, stream.readInt8());
	}

	@Test
	public void readingPastTheLengthThrows() {
		WtcMemoryStream stream = new WtcMemoryStream();
		stream.writeInt16((short) 5);
		stream.setPosition(0);
		stream.readInt8();
		try {
			// Only one byte is left of the length of 2, so the int16 read throws and the position
			// stays at 1.
			stream.readInt16();
			fail("read past the length");
		} catch (IndexOutOfBoundsException expected) {
			assertEquals(1, stream.getPosition());
		}
		stream.setPosition(0);
		try {
			stream.readString(); // claims 5 bytes, none follow
			fail("string longer than the stream");
		} catch (IndexOutOfBoundsException expected) {
		}
	}
}
