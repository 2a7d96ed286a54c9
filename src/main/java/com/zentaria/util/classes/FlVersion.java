/*
 * Holds a product version as three numbers and gives its dotted name; currentVersion returns one
 * shared instance.
 */
package com.zentaria.util.classes;

/**
 * A version of the product.
 */
public class FlVersion {

	private static final FlVersion CURRENT = new FlVersion(1, 0, 0);

	private final int major;
	private final int minor;
	private final int update;

	public FlVersion(int major, int minor, int update) {
		this.major = major;
		this.minor = minor;
		this.update = update;
	}

	public static FlVersion currentVersion() {
		return CURRENT;
	}

	public String getFullName() {
		// For 1, 0, 0 this gives "1.0.0".
		return major + "." + minor + "." + update;
	}
}
