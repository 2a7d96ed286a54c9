/*
 * NFileTransfer subtype carrying a single clientPath string from the answer.
 */
package com.zentaria.communication.ndata;

public class NCheckIsRemoteClientPath extends NFileTransfer {
	public String clientPath;
}
