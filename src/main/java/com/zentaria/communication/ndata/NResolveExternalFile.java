/*
 * NFileTransfer subtype with three path strings and a warnOnFailure flag.
 */
package com.zentaria.communication.ndata;

public class NResolveExternalFile extends NFileTransfer {
	public String clientPath;
	public String modelDir;
	public String searchPath;
	public boolean warnOnFailure;
}
