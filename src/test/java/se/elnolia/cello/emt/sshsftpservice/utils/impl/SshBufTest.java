/*
 * Checks how SshBuf encodes SSH data types, grows its storage and dumps its bytes.
 */
package se.elnolia.cello.emt.sshsftpservice.utils.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SshBufTest {

	@Test
	void putsSsh2DataTypes() {
		SshBuf buf = new SshBuf();
		buf.putByte((byte) 7);
		buf.putBoolean(true);
		buf.putBoolean(false);
		buf.putUint32(258);
		buf.putUint32(-2);
		buf.putString("\u00e9");
		buf.putString((String) null);

		// putUint32 writes four big-endian bytes (258 as 0 0 1 2, -2 as ff ff ff fe) and booleans
		// take one byte each. putString writes a four-byte length and then the UTF-8 bytes, so é
		// becomes 0 0 0 2 c3 a9, and a null string adds nothing.
		assertArrayEquals(new byte[] { 7, 1, 0, 0, 0, 1, 2, -1, -1, -1, -2, 0, 0, 0, 2, (byte) 0xc3, (byte) 0xa9 },
				buf.getBytes());
	}

	@Test
	void growsPast1024BytesKeepingEveryByte() {
		byte[] bytes = new byte[3000];
		for (int i = 0; i < bytes.length; i++) {
			// The cast wraps every 256 values, so the bytes repeat in a known pattern.
			bytes[i] = (byte) i;
		}
		SshBuf buf = new SshBuf();
		buf.putByte((byte) 1);
		buf.appendBytes(bytes);

		// 3000 appended bytes plus the leading one go past the 1024 in the test name, so storage
		// has to grow without losing or shifting any byte.
		assertEquals(3001, buf.getSize());
		byte[] held = buf.getBytes();
		assertEquals(1, held[0]);
		for (int i = 0; i < bytes.length; i++) {
			assertEquals(bytes[i], held[i + 1]);
		}
	}

	@Test
	void toStringDumpsHexAndText() {
		String dump = new SshBuf("AB\n".getBytes()).toString();

		assertTrue(dump.contains("Dumping 3 bytes held in buffer:"), dump);
		// The three bytes are padded to a 16-byte row with zeros in the hex columns and dots in
		// the text column, where the newline also shows as a dot.
		assertTrue(dump.contains("0000: 41420a00 00000000 00000000 00000000    AB..............\n"), dump);
	}
}
