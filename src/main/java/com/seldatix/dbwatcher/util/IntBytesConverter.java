/*
 * Converts an int to four bytes and back, in a byte order the implementation chooses.
 */
package com.seldatix.dbwatcher.util;

public interface IntBytesConverter {
	public byte[] getBytes(int i);

	public int getInt(byte[] buf);

	public int getInt(byte[] buf, int startIndex);
}
