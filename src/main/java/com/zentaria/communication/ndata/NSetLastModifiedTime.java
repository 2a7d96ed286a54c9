/*
 * NFileTransfer subtype; lastModifiedTimes are strings, in an array beside clientPaths.
 */
package com.zentaria.communication.ndata;

public class NSetLastModifiedTime extends NFileTransfer {
	public String[] clientPaths;
	public String[] lastModifiedTimes;
}
