package com.zentaria.util.classes;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

/**
 * Writes XML sections and elements, one a line, with their text and attribute values escaped.
 */
public class CsXMLWriter {

	private final Writer out;

	public CsXMLWriter(Writer out) {
		this.out = out;
	}

	/**
	 * Opens a section.
	 *
	 * @param name the name of the section
	 * @param attributes the section's attributes as name, value pairs
	 */
	public void startSection(String name, String... attributes) {
		StringBuilder sb = new StringBuilder("<").append(name);
		// Attributes come as name, value pairs; an odd trailing name is skipped.
		for (int i = 0; i + 1 < attributes.length; i += 2) {
			sb.append(' ').append(attributes[i]).append("=\"").append(escape(attributes[i + 1])).append('"');
		}
		// Names are not escaped, only values.
		write(sb.append(">\n").toString());
	}

	public void endSection(String name) {
		write("</" + name + ">\n");
	}

	public void emptySection(String name) {
		write("<" + name + "/>\n");
	}

	public void writeElement(String name, String value) {
		if (value == null) {
			// Null gives <name/>, while an empty string gives <name></name>.
			emptySection(name);
		} else {
			write("<" + name + ">" + escape(value) + "</" + name + ">\n");
		}
	}

	public static String escape(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\r':
				// A carriage return is written as a character reference, so that XML line-end
				// handling does not turn it into a line feed.
				sb.append("&#13;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private void write(String text) {
		try {
			out.write(text);
		} catch (IOException e) {
			// Write errors come out unchecked, since the methods declare no IOException.
			throw new UncheckedIOException(e);
		}
	}
}
