/*
 * NCadOperation subtype whose single field, linkName, the answer parser sets.
 */
package com.zentaria.communication.ndata;

public class NGetConfigurationProperties extends NCadOperation {
	public String linkName;
}
