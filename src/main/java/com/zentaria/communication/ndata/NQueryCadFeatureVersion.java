/*
 * NCadOperation subtype holding a linkName and a cadFeature string.
 */
package com.zentaria.communication.ndata;

public class NQueryCadFeatureVersion extends NCadOperation {
	public String linkName;
	public String cadFeature;
}
