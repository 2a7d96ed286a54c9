/*
 * NFileTransfer subtype with two booleans and two string arrays: fileNames and extensions.
 */
package com.zentaria.communication.ndata;

public class NListChildren extends NFileTransfer {
	public String clientPath;
	public boolean listDirs;
	public boolean listFiles;
	public String[] fileNames;
	public String[] extensions;
}
