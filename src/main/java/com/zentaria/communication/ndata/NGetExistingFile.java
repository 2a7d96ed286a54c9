/*
 * NFileTransfer subtype; size is a long, search and local are booleans, and the other fields are
 * strings.
 */
package com.zentaria.communication.ndata;

public class NGetExistingFile extends NFileTransfer {
	public String clientPath;
	public String serverPath;
	public long size;
	public String modelDir;
	public String searchPath;
	public boolean search;
	public boolean local;
}
