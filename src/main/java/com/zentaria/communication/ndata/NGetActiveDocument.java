/*
 * NCadOperation subtype naming one link through its linkName field.
 */
package com.zentaria.communication.ndata;

public class NGetActiveDocument extends NCadOperation {
	public String linkName;
}
