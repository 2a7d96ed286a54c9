/*
 * NCadOperation subtype that names only a link, read from linkName.
 */
package com.zentaria.communication.ndata;

public class NCadTerminate extends NCadOperation {
	public String linkName;
}
