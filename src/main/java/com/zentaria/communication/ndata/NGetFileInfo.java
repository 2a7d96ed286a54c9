/*
 * NFileTransfer subtype with a clientPath and a childPath string.
 */
package com.zentaria.communication.ndata;

public class NGetFileInfo extends NFileTransfer {
	public String clientPath;
	public String childPath;
}
