/*
 * Checked exception that carries an integer type code and an optional wrapped exception next to
 * its message.
 */
package com.seldatix.dbwatcher.tool;

/**
 * 데이터 처리 관련 예외에 대한 클래스
 */
public class DwException extends Exception {
	private static final long serialVersionUID = -2177912106290819063L;

	private final int type;
	private final Exception exception;

	public DwException(int type, String message) {
		this(type, message, null);
	}

	public DwException(int type, String message, Exception exception) {
		super(message);

		this.type = type;
		// The wrapped exception is kept in its own field rather than passed to super, so
		// getCause() does not return it; use getException().
		this.exception = exception;
	}

	public Exception getException() {
		return exception;
	}

	public int getType() {
		return type;
	}
}
