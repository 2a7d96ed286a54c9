/*
 * NFileTransfer subtype whose one field, clientPath, is set by name.
 */
package com.zentaria.communication.ndata;

public class NCheckIsValidClientPath extends NFileTransfer {
	public String clientPath;
}
