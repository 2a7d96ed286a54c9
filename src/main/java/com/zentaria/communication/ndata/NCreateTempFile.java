/*
 * NFileTransfer subtype; ext and named are arrays, one string element per item.
 */
package com.zentaria.communication.ndata;

public class NCreateTempFile extends NFileTransfer {
	public String modelTag;
	public String[] ext;
	public boolean[] named;
}
