/*
 * Prints messages and stack traces to System.err, through a single instance that getInstance
 * creates on first use.
 */
package com.seldatix.dbwatcher.util;

public class ErrorHandler {
	private static ErrorHandler instance;

	public static synchronized ErrorHandler getInstance() {
		if (instance == null)
			instance = new ErrorHandler();
		return instance;
	}

	public void error(String message) {
		// Each method locks System.err, where printStackTrace() writes, so a message and its trace
		// are not split by other threads' output.
		synchronized (System.err) {
			System.err.println(message);
		}
	}

	public void error(Throwable t) {
		synchronized (System.err) {
			t.printStackTrace();
		}
	}

	public void error(Throwable t, String message) {
		synchronized (System.err) {
			System.err.println(message);
			t.printStackTrace();
		}
	}

	public void fatal(Throwable t) {
		synchronized (System.err) {
			t.printStackTrace();
		}

	}

	public void warn(String message) {
		synchronized (System.err) {
			System.err.println(message);
		}
	}

	public void warn(Throwable t) {
		synchronized (System.err) {
			t.printStackTrace();
		}
	}

	public void warn(Throwable t, String message) {
		synchronized (System.err) {
			System.err.println(message);
			t.printStackTrace();
		}
	}

}
