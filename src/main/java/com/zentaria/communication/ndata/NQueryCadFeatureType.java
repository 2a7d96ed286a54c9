/*
 * NCadOperation subtype with linkName and cadFeature strings.
 */
package com.zentaria.communication.ndata;

public class NQueryCadFeatureType extends NCadOperation {
	public String linkName;
	public String cadFeature;
}
