/*
 * NFileTransfer subtype; a non-numeric dpi or argb makes the whole answer parse to null.
 */
package com.zentaria.communication.ndata;

public class NCreateEquationImageFile extends NFileTransfer {
	public String filePath;
	public String equation;
	public int dpi;
	public int argb;
}
