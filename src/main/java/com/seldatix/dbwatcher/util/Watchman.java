package com.seldatix.dbwatcher.util;

/**
 * Waits for the first result on an ErrorListener. On an error it keeps the exception and
 * interrupts the thread group, so the other threads stop at their next interruption check.
 */
public class Watchman implements Runnable {
	private final ErrorListener listener;
	private final ThreadGroup group;
	private boolean error = false;
	private Exception exception = null;

	public Watchman(ErrorListener listener, ThreadGroup group) {
		this.listener = listener;
		this.group = group;
	}

	public Exception getException() {
		return exception;
	}

	/**
	 * Read it once the thread has ended.
	 */
	public boolean isError() {
		return error;
	}

	public void run() {
		try {
			if (listener.listen()) {
				exception = listener.getException();
				error = true;
				group.interrupt();
			}
		} catch (InterruptedException e) {
			// nobody waits for an outcome any more
		}
	}
}
