/*
 * NFileTransfer subtype naming one clientPath, filled by the answer parser.
 */
package com.zentaria.communication.ndata;

public class NCheckCanWriteFile extends NFileTransfer {
	public String clientPath;
}
