/*
 * A list of strings whose no-argument toArray returns a String array rather than an Object array.
 */
package com.zentaria.util.classes;

import java.util.ArrayList;

/**
 * A list of strings.
 */
public class FlStringList extends ArrayList<String> {

	private static final long serialVersionUID = 1L;

	@Override
	public String[] toArray() {
		return toArray(new String[size()]);
	}
}
