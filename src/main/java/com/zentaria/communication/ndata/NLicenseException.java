/*
 * Server exception that adds a details string array to NException's fields.
 */
package com.zentaria.communication.ndata;

public class NLicenseException extends NException {
	public String[] details;
}
