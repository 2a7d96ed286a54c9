package com.zentaria.util.exceptions;

/**
 * A licence error of the server, with the details that the licence manager gives.
 */
public class LicenseException extends FlException {

	private static final long serialVersionUID = 1L;

	private final String[] details;

	public LicenseException(String message, String[] details, Throwable cause) {
		super(message, cause);
		this.details = details;
	}

	/**
	 * The same array the constructor took, not a copy, so changes to it show here.
	 */
	public String[] getDetails() {
		return details;
	}
}
