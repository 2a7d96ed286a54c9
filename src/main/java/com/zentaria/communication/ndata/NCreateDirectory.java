/*
 * NFileTransfer subtype holding one clientPath, set from the answer text.
 */
package com.zentaria.communication.ndata;

public class NCreateDirectory extends NFileTransfer {
	public String clientPath;
}
