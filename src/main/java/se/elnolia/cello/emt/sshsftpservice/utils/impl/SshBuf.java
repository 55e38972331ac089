/*
 * Builds a growable byte buffer in SSH2 wire encoding: big-endian 32-bit integers, booleans as a
 * single byte, and strings as a 4-byte length followed by their bytes. Every put method ends in
 * append, which first grows the backing array in 1024-byte steps and then copies. getBytes returns
 * a copy trimmed to the written size, and toString renders the content as a hex dump.
 */
package se.elnolia.cello.emt.sshsftpservice.utils.impl;

/**
 * Utilities to create byte arrays that can be sent to an SSH2 server.
 * 
 */
public class SshBuf {

	private static final int INITIAL_SIZE = 1024;
	private byte[] buf = new byte[INITIAL_SIZE];

	private int size;

	public SshBuf() {
		size = 0;
	}

	public SshBuf(byte[] bytes) {
		append(bytes);
	}

	public void appendBytes(byte[] bytes) {
		append(bytes);
	}

	public void putBoolean(boolean v) {
		if (v) {
			putByte((byte) 1);
		} else {
			putByte((byte) 0);
		}
	}

	/**
	 * Writes the most significant byte first, so 258 becomes 00 00 01 02; a negative int keeps its
	 * two's-complement bits.
	 */
	public void putUint32(int uint) {
		byte[] arr = new byte[4];
		arr[0] = (byte) ((uint >> 24) & 0xff);
		arr[1] = (byte) ((uint >> 16) & 0xff);
		arr[2] = (byte) ((uint >> 8) & 0xff);
		arr[3] = (byte) (uint & 0xff);
		append(arr);
	}

	public void putString(byte[] bytes) {
		putUint32(bytes.length);
		append(bytes);
	}

	/**
	 * A null string, or one whose UTF-8 encoding throws, writes nothing, not even a length prefix.
	 */
	public void putString(String str) {
		byte[] bytes;
		if (str == null) {
			return;
		}

		try {
			bytes = str.getBytes("UTF-8");
		} catch (Exception e) {
			return;
		}
		putString(bytes);
	}

	public void putByte(byte b) {
		byte[] ba = new byte[1];
		ba[0] = b;
		append(ba);
	}

	public int getSize() {
		return size;
	}

	public byte[] getBytes() {
		byte[] ret = new byte[size];
		for (int i = 0; i < size; i++) {
			ret[i] = buf[i];
		}
		return ret;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("---------------------------------------------------------\n");
		sb.append("Dumping " + size + " bytes held in buffer:\n");
		sb.append("---------------------------------------------------------\n");

		int i = 0;
		String address = "";
		String hex[] = { "", "", "", "" };
		byte[] ascii = new byte[16];
		while (i < size) {
			if ((i % 16) == 0) {
				address = String.format("%04x", i);
			}

			// Each row takes 16 bytes as four groups of four hex pairs. Bytes below 0x21 show as
			// '.', and since byte is signed, so do all values from 0x80 up.
			for (int x = 0; x < 4; x++) {
				for (int y = 0; y < 4; y++) {
					byte b = buf[i++];
					hex[x] += String.format("%02x", b);
					if (b < 0x21) {
						b = 0x2e;
					}
					ascii[x * 4 + y] = b;
				}
			}
			sb.append(String.format("%s: %s %s %s %s    %s\n", address, hex[0], hex[1], hex[2], hex[3],
					new String(ascii)));
			hex[3] = "";
			hex[2] = "";
			hex[1] = "";
			hex[0] = "";
		}
		return sb.toString();
	}

	private void append(byte[] bytes) {
		extendIfItDoesntFit(bytes.length);
		for (int i = 0; i < bytes.length; i++) {
			buf[size++] = bytes[i];
		}
	}

	private void extendIfItDoesntFit(int wanted) {
		if (wanted > available()) {
			int need = wanted - available();
			// Rounds the shortfall down to a multiple of 1024 and adds 1024, so missing 1500 bytes
			// grows the array by 2048.
			need = ((need / INITIAL_SIZE) * INITIAL_SIZE) + INITIAL_SIZE;
			extend(need);
		}
	}

	private int available() {
		return buf.length - size;
	}

	private void extend(int size) {
		byte[] newBuf = new byte[buf.length + size];
		for (int i = 0; i < buf.length; i++) {
			newBuf[i] = buf[i];
		}
		buf = newBuf;
	}
}
