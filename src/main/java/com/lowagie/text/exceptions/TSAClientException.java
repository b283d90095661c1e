/*
 * Checked exception offering constructors for no details, a message, a cause, or both message and
 * cause.
 */
package com.lowagie.text.exceptions;

public class TSAClientException extends Exception {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -2321337429174393522L;

	public TSAClientException() {
		super();
	}

	public TSAClientException(String message) {
		super(message);
	}

	public TSAClientException(String message, Throwable cause) {
		super(message, cause);
	}

	public TSAClientException(Throwable cause) {
		// Passes an explicit null message, so getMessage returns null rather than the cause's
		// description.
		super((String)null, cause);
	}
}
