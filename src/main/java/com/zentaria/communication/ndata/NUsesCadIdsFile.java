/*
 * NCadOperation subtype whose only field is linkName.
 */
package com.zentaria.communication.ndata;

public class NUsesCadIdsFile extends NCadOperation {
	public String linkName;
}
