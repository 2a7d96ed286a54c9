/*
 * NFileTransfer subtype; levels is an int, absolute a boolean, extensions an array.
 */
package com.zentaria.communication.ndata;

public class NListSubdirectories extends NFileTransfer {
	public String clientPath;
	public int levels;
	public boolean absolute;
	public String libraryName;
	public String[] extensions;
}
