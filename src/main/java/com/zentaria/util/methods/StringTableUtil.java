package com.zentaria.util.methods;

import com.zentaria.systemutils.JsonMapParser;

/**
 * Writes a table of strings as one string.
 */
public class StringTableUtil {

	/**
	 * @return the table as a JSON array of arrays of strings
	 */
	public static String encode(String[][] table) {
		StringBuilder sb = new StringBuilder("[");
		for (String[] row : table) {
			// A length above 1 means a row was written, so the later rows get a comma. A null cell
			// becomes JSON null.
			sb.append(sb.length() > 1 ? ",[" : "[");
			for (int i = 0; i < row.length; i++) {
				sb.append(i > 0 ? "," : "").append(row[i] == null ? "null" : JsonMapParser.quote(row[i]));
			}
			sb.append(']');
		}
		return sb.append(']').toString();
	}
}
