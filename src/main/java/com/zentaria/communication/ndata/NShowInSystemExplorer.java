/*
 * NFileTransfer subtype naming one clientPath.
 */
package com.zentaria.communication.ndata;

public class NShowInSystemExplorer extends NFileTransfer {
	public String clientPath;
}
