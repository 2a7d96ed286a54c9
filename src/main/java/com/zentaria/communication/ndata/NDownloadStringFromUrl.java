/*
 * NFileTransfer subtype with a url string and an int connectionTimeOut.
 */
package com.zentaria.communication.ndata;

public class NDownloadStringFromUrl extends NFileTransfer {
	public String url;
	public int connectionTimeOut;
}
