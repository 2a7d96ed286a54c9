/*
 * Entry of NException.applicationMethodErrors, read from node and line sections.
 */
package com.zentaria.communication.ndata;

public class NApplicationMethodError {
	public String node;
	public int line;
}
