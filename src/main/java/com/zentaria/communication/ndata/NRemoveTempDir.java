/*
 * NFileTransfer subtype carrying a single modelTag string.
 */
package com.zentaria.communication.ndata;

public class NRemoveTempDir extends NFileTransfer {
	public String modelTag;
}
