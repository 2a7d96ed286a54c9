/*
 * NFileTransfer subtype with path, library name and a dirtyFiles string array.
 */
package com.zentaria.communication.ndata;

public class NGetModelLibraryInfo extends NFileTransfer {
	public String clientPath;
	public String libraryName;
	public String[] dirtyFiles;
}
