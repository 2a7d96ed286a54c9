/*
 * NFileTransfer subtype naming a single clientPath.
 */
package com.zentaria.communication.ndata;

public class NGetFileInternetUrl extends NFileTransfer {
	public String clientPath;
}
