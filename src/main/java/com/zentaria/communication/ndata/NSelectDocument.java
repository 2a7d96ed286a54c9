/*
 * NCadOperation subtype with a linkName and a doc string array.
 */
package com.zentaria.communication.ndata;

public class NSelectDocument extends NCadOperation {
	public String linkName;
	public String[] doc;
}
