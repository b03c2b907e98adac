package com.prilaren.exception;

/**
 * Data of a graph or of a response could not be read.
 */
public class DataAccessException extends PrilaRenException {

	/**
	 * Keeps the underlying cause so the failed read can be traced.
	 */
	public DataAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
