/*
 * Callbacks for expired licenses with the login name, general errors, and fatal communication
 * failures.
 */
package com.zentaria.client.interfaces;

public interface ExceptionHandler {
	
	public void handleLicenseExpired(Throwable ex, String loginName);

	public void handleException(Throwable ex);

	public void handleFatalCommunicationException(Throwable ex);

}
