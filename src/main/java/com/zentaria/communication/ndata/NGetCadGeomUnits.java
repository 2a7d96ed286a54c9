/*
 * NCadOperation subtype carrying only a linkName string.
 */
package com.zentaria.communication.ndata;

public class NGetCadGeomUnits extends NCadOperation {
	public String linkName;
}
