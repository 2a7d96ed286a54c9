/*
 * NFileTransfer subtype whose only field is a clientPath string.
 */
package com.zentaria.communication.ndata;

public class NPlaySound extends NFileTransfer {
	public String clientPath;
}
