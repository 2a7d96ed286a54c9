/*
 * NFileTransfer subtype with client, entry and server path strings.
 */
package com.zentaria.communication.ndata;

public class NGetArchiveEntry extends NFileTransfer {
	public String clientPath;
	public String entryPath;
	public String serverPath;
}
