/*
 * NFileTransfer subtype with clientPath and libraryName strings.
 */
package com.zentaria.communication.ndata;

public class NHasModelLibraryChildren extends NFileTransfer {
	public String clientPath;
	public String libraryName;
}
