/*
 * NCadOperation subtype with a linkName and an inNames string array.
 */
package com.zentaria.communication.ndata;

public class NGetCadParamInfo extends NCadOperation {
	public String linkName;
	public String[] inNames;
}
