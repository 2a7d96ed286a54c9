/*
 * NCadOperation subtype; testFunc is parsed with Integer.valueOf, the rest are strings.
 */
package com.zentaria.communication.ndata;

public class NCadTestFunction extends NCadOperation {
	public String linkName;
	public int testFunc;
	public String path;
}
