/*
 * An unchecked exception type whose four constructors hand their message and cause straight to
 * RuntimeException, so callers need not declare it.
 */
package com.prilaren.exception;

/**
 * The unchecked exception of the library.
 */
public class PrilaRenException extends RuntimeException {

	public PrilaRenException() {
		super();
	}

	public PrilaRenException(String message) {
		super(message);
	}

	public PrilaRenException(Throwable cause) {
		super(cause);
	}

	public PrilaRenException(String message, Throwable cause) {
		super(message, cause);
	}
}
