/*
 * NFileTransfer subtype carrying one clientPath string.
 */
package com.zentaria.communication.ndata;

public class NOpenNewMphSession extends NFileTransfer {
	public String clientPath;
}
