/*
 * NFileTransfer subtype naming a library through its libraryName string.
 */
package com.zentaria.communication.ndata;

public class NClearLibraryData extends NFileTransfer {
	public String libraryName;
}
