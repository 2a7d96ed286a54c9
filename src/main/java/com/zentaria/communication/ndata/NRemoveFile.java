/*
 * NFileTransfer subtype naming one clientPath, set by the parser.
 */
package com.zentaria.communication.ndata;

public class NRemoveFile extends NFileTransfer {
	public String clientPath;
}
