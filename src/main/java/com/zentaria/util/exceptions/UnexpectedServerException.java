package com.zentaria.util.exceptions;

/**
 * An error on the server that is no error of the product, such as a failure of the server program itself.
 */
public class UnexpectedServerException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final boolean hasLogFile;
	private final boolean outOfMemory;

	/**
	 * Unchecked, so callers need not declare it; the two flags only describe the failure.
	 */
	public UnexpectedServerException(String message, boolean hasLogFile, boolean outOfMemory) {
		super(message);
		this.hasLogFile = hasLogFile;
		this.outOfMemory = outOfMemory;
	}

	public boolean hasLogFile() {
		return hasLogFile;
	}

	public boolean isOutOfMemory() {
		return outOfMemory;
	}
}
