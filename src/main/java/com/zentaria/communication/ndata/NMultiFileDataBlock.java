/*
 * data is a byte array, so the parser sets it only when its attachment's empty end block arrives.
 */
package com.zentaria.communication.ndata;

public class NMultiFileDataBlock extends NFileTransfer {
	public int[] lengths;
	public byte[] data;
}
