package com.seldatix.dbwatcher.util;

import java.util.Arrays;

/**
 * Array texts in the form of java.util.Arrays.toString, e.g. "[a, b]", and "null" for null.
 */
public class Arrays6 {
	public static String toString(int[] a) {
		return Arrays.toString(a);
	}

	public static String toString(Object[] a) {
		return Arrays.toString(a);
	}
}
