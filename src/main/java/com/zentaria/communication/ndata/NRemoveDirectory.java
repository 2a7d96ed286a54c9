/*
 * NFileTransfer subtype with a single clientPath field.
 */
package com.zentaria.communication.ndata;

public class NRemoveDirectory extends NFileTransfer {
	public String clientPath;
}
