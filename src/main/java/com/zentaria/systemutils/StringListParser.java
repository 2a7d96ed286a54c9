package com.zentaria.systemutils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a list of strings written as comma-separated values; a value in double quotes may hold commas, and a
 * doubled quote stands for a quote.
 */
public class StringListParser {

	/**
	 * @return the values, or null for null
	 */
	public static String[] parse(String list) {
		if (list == null) {
			return null;
		}
		List<String> values = new ArrayList<String>();
		// Blank text gives no values rather than one empty value.
		if (list.trim().isEmpty()) {
			return new String[0];
		}
		StringBuilder value = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < list.length(); i++) {
			char c = list.charAt(i);
			// Inside quotes a doubled quote is a literal quote.
			if (c == '"' && quoted && i + 1 < list.length() && list.charAt(i + 1) == '"') {
				value.append(c);
				i++;
			} else if (c == '"') {
				quoted = !quoted;
			} else if (c == ',' && !quoted) {
				// Values are trimmed after unquoting, so " a " in quotes gives "a".
				values.add(value.toString().trim());
				value.setLength(0);
			} else {
				value.append(c);
			}
		}
		// The last value is always added, so "a," gives "a" and "".
		values.add(value.toString().trim());
		return values.toArray(new String[values.size()]);
	}
}
