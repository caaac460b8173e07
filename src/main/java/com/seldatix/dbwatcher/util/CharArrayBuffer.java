/*
 * Reusable char array that strings are copied into; the array only grows.
 */
package com.seldatix.dbwatcher.util;

/**
 * XXX this class is not thread-safe class
 */
public class CharArrayBuffer {
	private static final int _256_ = 256;
	private static final int INITIAL_CAPACITY = _256_;

	char[] buffer;

	public CharArrayBuffer() {
		this(_256_);
	}

	public CharArrayBuffer(int capacity) {
		buffer = new char[capacity > 0 ? capacity : _256_];
	}

	/**
	 * Returns the internal array, which may be longer than src, so callers must take src.length()
	 * as the count; null gives a new empty array.
	 */
	public char[] fillWith(String src) {
		if (src == null)
			return new char[0];
		ensureCapacity(src.length());
		src.getChars(0, src.length(), buffer, 0);
		return buffer;
	}

	private void ensureCapacity(int capacity) {
		if (buffer.length < capacity) {
			int newCapacity;
			// Doubles the requested size, not the old one: 300 chars into a 256 array allocates
			// 600, and Integer.MAX_VALUE is used if doubling overflows.
			if ((capacity << 1) >= capacity)
				newCapacity = (capacity << 1);
			else
				newCapacity = Integer.MAX_VALUE;
			buffer = new char[newCapacity];
		}
	}

}
