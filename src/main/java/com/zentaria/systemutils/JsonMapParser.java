/*
 * Converts between a map and a one-level JSON object. toJson writes each non-null value as a
 * quoted string, so a value 5 comes back from parse as "5". parse keeps its place in a one-element
 * array. Each helper reads at that place, then moves it past its token and any whitespace that
 * follows. Running off the end of the text becomes IllegalArgumentException.
 */
package com.zentaria.systemutils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads and writes a flat JSON object: names and scalar values, read as strings.
 */
public class JsonMapParser {

	public static String toJson(Map<String, ?> map) {
		StringBuilder sb = new StringBuilder("{");
		if (map != null) {
			for (Map.Entry<String, ?> entry : map.entrySet()) {
				// Only "{" is in the builder before the first entry, so each later entry gets a
				// leading comma.
				if (sb.length() > 1) {
					sb.append(',');
				}
				sb.append(quote(entry.getKey())).append(':');
				sb.append(entry.getValue() == null ? "null" : quote(String.valueOf(entry.getValue())));
			}
		}
		return sb.append('}').toString();
	}

	public static String quote(String text) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < ' ') {
				// Control characters become four-digit hex escapes; a tab, code 9, is written with
				// 0009.
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	/**
	 * @return the names and values of the object; a null value for JSON null
	 * @throws IllegalArgumentException if the text is no flat JSON object
	 */
	public static Map<String, String> parse(String json) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		int[] pos = { skip(json, 0) };
		try {
			expect(json, pos, '{');
			// Text such as "{ }" gives an empty map.
			if (json.charAt(pos[0]) == '}') {
				return map;
			}
			while (true) {
				String name = readString(json, pos);
				expect(json, pos, ':');
				// A repeated name keeps its last value, because put replaces the earlier one.
				map.put(name, json.charAt(pos[0]) == '"' ? readString(json, pos) : readLiteral(json, pos));
				if (json.charAt(pos[0]) == '}') {
					return map;
				}
				expect(json, pos, ',');
			}
		} catch (IndexOutOfBoundsException e) {
			throw new IllegalArgumentException("Unexpected end of " + json, e);
		}
	}

	private static void expect(String json, int[] pos, char c) {
		if (json.charAt(pos[0]) != c) {
			throw new IllegalArgumentException("Expected '" + c + "' at " + pos[0] + " in " + json);
		}
		pos[0] = skip(json, pos[0] + 1);
	}

	private static String readString(String json, int[] pos) {
		if (json.charAt(pos[0]) != '"') {
			throw new IllegalArgumentException("Expected a string at " + pos[0] + " in " + json);
		}
		StringBuilder sb = new StringBuilder();
		int i = pos[0] + 1;
		for (char c = json.charAt(i); c != '"'; c = json.charAt(++i)) {
			if (c == '\\') {
				c = json.charAt(++i);
				switch (c) {
				case 'n':
					c = '\n';
					break;
				case 't':
					c = '\t';
					break;
				case 'r':
					c = '\r';
					break;
				case 'b':
					c = '\b';
					break;
				case 'f':
					c = '\f';
					break;
				case 'u':
					// For the hex digits 0041 this gives 'A'. i moves onto the last digit, so the
					// loop's ++i steps past it.
					c = (char) Integer.parseInt(json.substring(i + 1, i + 5), 16);
					i += 4;
					break;
				default:
					// Other escaped characters, such as a quote or a backslash, are kept as they
					// are.
					break;
				}
			}
			sb.append(c);
		}
		pos[0] = skip(json, i + 1);
		return sb.toString();
	}

	private static String readLiteral(String json, int[] pos) {
		int end = pos[0];
		// A literal runs to a comma, a closing brace, a blank or the end of the text, so true or
		// 12 come back as text.
		while (end < json.length() && ",} \t\r\n".indexOf(json.charAt(end)) < 0) {
			end++;
		}
		String literal = json.substring(pos[0], end);
		pos[0] = skip(json, end);
		return "null".equals(literal) ? null : literal;
	}

	private static int skip(String json, int pos) {
		while (pos < json.length() && Character.isWhitespace(json.charAt(pos))) {
			pos++;
		}
		return pos;
	}
}
