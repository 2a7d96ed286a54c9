/*
 * NFileTransfer subtype with an oldTag and a newTag string.
 */
package com.zentaria.communication.ndata;

public class NRetagTempDir extends NFileTransfer {
	public String oldTag;
	public String newTag;
}
