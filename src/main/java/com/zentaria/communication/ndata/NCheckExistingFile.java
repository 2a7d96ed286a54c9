/*
 * NFileTransfer subtype with client path, model directory and search path strings.
 */
package com.zentaria.communication.ndata;

public class NCheckExistingFile extends NFileTransfer {
	public String clientPath;
	public String modelDir;
	public String searchPath;
}
