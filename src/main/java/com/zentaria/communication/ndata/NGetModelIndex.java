/*
 * NFileTransfer subtype with a clientPath and a reindex boolean.
 */
package com.zentaria.communication.ndata;

public class NGetModelIndex extends NFileTransfer {
	public String clientPath;
	public boolean reindex;
}
