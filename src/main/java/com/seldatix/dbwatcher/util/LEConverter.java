/*
 * Converts between an int and four bytes in little-endian order, least significant byte at the
 * lowest index.
 */
package com.seldatix.dbwatcher.util;

/*
 * Little endian
 */
public class LEConverter implements IntBytesConverter {
	public byte[] getBytes(int i) {
		byte[] buf = new byte[4];
		buf[3] = (byte) ((i & 0xff000000) >> 24);
		buf[2] = (byte) ((i & 0x00ff0000) >> 16);
		buf[1] = (byte) ((i & 0x0000ff00) >> 8);
		buf[0] = (byte) ((i & 0x000000ff));
		return buf;
	}

	public int getInt(byte[] buf) {
		return getInt(buf, 0);
	}

	public int getInt(byte[] buf, int startIndex) {
		if (buf == null)
			return -1;
		// Returns -1 for a null buffer, a negative start, or fewer than four bytes from
		// startIndex.
		if (buf.length < startIndex + 4 || startIndex < 0)
			return -1;

		// Reading the bytes in reverse lets the rest match the big-endian decoding. Example: 01 00
		// 80 00 gives 0x00800001.
		byte byte1 = buf[startIndex + 3];
		byte byte2 = buf[startIndex + 2];
		byte byte3 = buf[startIndex + 1];
		byte byte4 = buf[startIndex + 0];
		int sign = 0;

		if ((byte2 & 0x80) != 0) {
			byte2 = (byte) (byte2 & 0x7f);
			sign |= 0x00800000;
		}
		if ((byte3 & 0x80) != 0) {
			byte3 = (byte) (byte3 & 0x7f);
			sign |= 0x00008000;
		}
		if ((byte4 & 0x80) != 0) {
			byte4 = (byte) (byte4 & 0x7f);
			sign |= 0x00000080;
		}
		return (byte1 << 24) | (byte2 << 16) | (byte3 << 8) | (byte4) | sign;
	}
}
