/*
 * NFileTransfer subtype with a path, new lines, an append flag and an encoding.
 */
package com.zentaria.communication.ndata;

public class NAppendFile extends NFileTransfer {
	public String clientPath;
	public String[] newLines;
	public boolean append;
	public String encoding;
}
