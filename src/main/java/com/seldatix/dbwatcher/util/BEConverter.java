/*
 * Converts between an int and four bytes in big-endian order, most significant byte first.
 */
package com.seldatix.dbwatcher.util;

/*
 * Big endian
 */
public class BEConverter implements IntBytesConverter {
	public byte[] getBytes(int i) {
		byte[] buf = new byte[4];
		// The byte cast keeps only the low eight bits, so the sign filled in by the arithmetic
		// shift does not matter.
		buf[0] = (byte) ((i & 0xff000000) >> 24);
		buf[1] = (byte) ((i & 0x00ff0000) >> 16);
		buf[2] = (byte) ((i & 0x0000ff00) >> 8);
		buf[3] = (byte) ((i & 0x000000ff));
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

		byte byte1 = buf[startIndex + 0];
		byte byte2 = buf[startIndex + 1];
		byte byte3 = buf[startIndex + 2];
		byte byte4 = buf[startIndex + 3];
		int sign = 0;

		// A widened byte keeps its sign, so each lower byte is masked to seven bits and its top
		// bit is restored through sign. Example: 00 80 00 01 gives 0x00800001.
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
