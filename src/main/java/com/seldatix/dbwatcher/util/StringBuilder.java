package com.seldatix.dbwatcher.util;

/**
 * A growable char buffer, like java.lang.StringBuilder, whose internal array can be read directly
 * with getValue(); only the first length() chars of it are valid.
 */
public final class StringBuilder {
	private static final int DEFAULT_CAPACITY = 16;

	private char[] value;
	private int count;

	public StringBuilder() {
		this(DEFAULT_CAPACITY);
	}

	public StringBuilder(int capacity) {
		value = new char[capacity > 0 ? capacity : DEFAULT_CAPACITY];
	}

	public StringBuilder append(char c) {
		ensureCapacity(count + 1);
		value[count++] = c;
		return this;
	}

	public StringBuilder append(char[] chars) {
		return append(chars, 0, chars.length);
	}

	public StringBuilder append(char[] chars, int offset, int len) {
		ensureCapacity(count + len);
		System.arraycopy(chars, offset, value, count, len);
		count += len;
		return this;
	}

	public StringBuilder append(int i) {
		return append(String.valueOf(i));
	}

	public StringBuilder append(long l) {
		return append(String.valueOf(l));
	}

	public StringBuilder append(Object obj) {
		return append(String.valueOf(obj));
	}

	/**
	 * A null string appends "null".
	 */
	public StringBuilder append(String str) {
		if (str == null)
			str = "null";
		int len = str.length();
		ensureCapacity(count + len);
		str.getChars(0, len, value, count);
		count += len;
		return this;
	}

	/**
	 * Returns the internal array, which is replaced when the buffer grows.
	 */
	public char[] getValue() {
		return value;
	}

	public int length() {
		return count;
	}

	/**
	 * Turns every char below ' ' other than tab, LF, FF and CR into a space, as CvString does.
	 */
	public void replaceSpecialCharacters() {
		for (int i = 0; i < count; i++) {
			char c = value[i];
			if (c < ' ' && c != '\t' && c != '\n' && c != '\f' && c != '\r')
				value[i] = ' ';
		}
	}

	/**
	 * A longer length pads with '\0', as java.lang.StringBuilder does.
	 */
	public void setLength(int length) {
		if (length < 0)
			throw new StringIndexOutOfBoundsException(length);
		ensureCapacity(length);
		for (int i = count; i < length; i++)
			value[i] = '\0';
		count = length;
	}

	public String toString() {
		return new String(value, 0, count);
	}

	private void ensureCapacity(int capacity) {
		if (capacity > value.length) {
			int newCapacity = (value.length << 1) + 2;
			if (newCapacity < capacity || newCapacity < 0)
				newCapacity = capacity;
			char[] newValue = new char[newCapacity];
			System.arraycopy(value, 0, newValue, 0, count);
			value = newValue;
		}
	}
}
