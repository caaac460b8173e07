/*
 * One-shot result holder: the first invokeError or invokeOkay stores the outcome and wakes every
 * thread waiting in listen; later calls are ignored.
 */
package com.seldatix.dbwatcher.util;

public class ErrorListener {
	private boolean isError;
	private Exception exception;
	private boolean empty = true;

	public Exception getException() {
		return exception;
	}

	public synchronized void invokeError() {
		invokeError(null);
	}

	public synchronized void invokeError(Exception e) {
		put(true, e);
	}

	public synchronized void invokeOkay() {
		put(false);
	}

	/**
	 * Blocks until an outcome is stored and returns true for an error; nothing resets it, so later
	 * calls return the same result at once.
	 */
	public synchronized boolean listen() throws InterruptedException {
		while (empty) {
			try {
				wait();
			} catch (InterruptedException e) {
				throw e;
			}
		}

		return isError;
	}

	private synchronized void put(boolean isError) {
		put(isError, null);
	}

	private synchronized void put(boolean isError, Exception e) {
		if (!empty)
			return;
		this.isError = isError;
		this.exception = e;
		empty = false;
		notifyAll();
	}
}
