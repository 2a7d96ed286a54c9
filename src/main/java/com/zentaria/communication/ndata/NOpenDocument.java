/*
 * NFileTransfer subtype naming one clientPath.
 */
package com.zentaria.communication.ndata;

public class NOpenDocument extends NFileTransfer {
	public String clientPath;
}
