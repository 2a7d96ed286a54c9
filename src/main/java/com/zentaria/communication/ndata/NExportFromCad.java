/*
 * NCadOperation subtype; each int, boolean and string array is parsed according to its field type.
 */
package com.zentaria.communication.ndata;

public class NExportFromCad extends NCadOperation {
	public String linkName;
	public String cadIdsFilePath;
	public boolean needAllBodies;
	public int assocFlags;
	public int sendMatProps;
	public String[] paramNames;
	public String[] paramValues;
}
