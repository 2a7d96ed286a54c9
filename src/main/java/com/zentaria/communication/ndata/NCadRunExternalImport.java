/*
 * NCadOperation subtype of strings and cadProp array; sections absent from the answer leave their
 * fields null.
 */
package com.zentaria.communication.ndata;

public class NCadRunExternalImport extends NCadOperation {
	public String clientPath;
	public String cadType;
	public String modelPath;
	public String modelSearchDir;
	public String outputFileExtension;
	public String[] cadProp;
}
