/*
 * NFileTransfer subtype with two paths, sheet and range strings, and an overwrite flag.
 */
package com.zentaria.communication.ndata;

public class NWriteExcelFile extends NFileTransfer {
	public String clientPath;
	public String serverPath;
	public String sheet;
	public String range;
	public boolean overwrite;
}
