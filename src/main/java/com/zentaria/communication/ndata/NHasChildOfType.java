/*
 * NFileTransfer subtype with a clientPath and an extensions string array.
 */
package com.zentaria.communication.ndata;

public class NHasChildOfType extends NFileTransfer {
	public String clientPath;
	public String[] extensions;
}
