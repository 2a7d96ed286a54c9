/*
 * NFileTransfer subtype with archive, entry and output paths and a forceReplace flag.
 */
package com.zentaria.communication.ndata;

public class NExtractArchiveEntry extends NFileTransfer {
	public String clientPath;
	public String entryPath;
	public String clientOutDir;
	public boolean forceReplace;
}
