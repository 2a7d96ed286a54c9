/*
 * NFileTransfer subtype carrying one clientUri string.
 */
package com.zentaria.communication.ndata;

public class NGetUriInfo extends NFileTransfer {
	public String clientUri;
}
