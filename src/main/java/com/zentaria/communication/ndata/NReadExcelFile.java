/*
 * NFileTransfer subtype with two paths, a serverFileExists flag, and sheet and range strings.
 */
package com.zentaria.communication.ndata;

public class NReadExcelFile extends NFileTransfer {
	public String clientPath;
	public String serverPath;
	public boolean serverFileExists;
	public String sheet;
	public String range;
}
