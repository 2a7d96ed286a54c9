/*
 * NFileTransfer subtype with clientPaths and serverPaths arrays and an append flag.
 */
package com.zentaria.communication.ndata;

public class NSaveFiles extends NFileTransfer {
	public String[] clientPaths;
	public String[] serverPaths;
	public boolean append;
}
