/*
 * NFileTransfer subtype with a fromPath and a toPath string.
 */
package com.zentaria.communication.ndata;

public class NCopyFile extends NFileTransfer {
	public String fromPath;
	public String toPath;
}
