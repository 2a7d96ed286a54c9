/*
 * NCadOperation subtype whose usedOperationIDs arrive as one string element each.
 */
package com.zentaria.communication.ndata;

public class NCadGetDynamicOps extends NCadOperation {
	public String[] usedOperationIDs;
}
