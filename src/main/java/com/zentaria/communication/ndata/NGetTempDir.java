/*
 * NFileTransfer subtype with one boolean field, random.
 */
package com.zentaria.communication.ndata;

public class NGetTempDir extends NFileTransfer {
	public boolean random;
}
