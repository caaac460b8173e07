package com.seldatix.dbwatcher.util;

/**
 * Calls a method by name on objects whose types have nothing in common.
 */
public class ReflectionUtil {
	/**
	 * Calls the public no-argument method of that name on each non-null target. Whatever a call
	 * throws is ignored, and the next target is called all the same.
	 */
	public static void callCalmly(Object[] targets, String methodName) {
		for (int i = 0; i < targets.length; i++) {
			if (targets[i] == null)
				continue;
			try {
				targets[i].getClass().getMethod(methodName).invoke(targets[i]);
			} catch (Exception e) {
				// ignored
			}
		}
	}
}
