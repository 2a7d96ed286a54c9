package com.zentaria.util.methods;

import java.io.File;

/**
 * String helpers.
 */
public class FlStringUtil {

	public static boolean isNullOrEmpty(String text) {
		return text == null || text.isEmpty();
	}

	public static String join(String[] values, String separator) {
		return String.join(separator, values);
	}

	/**
	 * @return the extension of the file's name, without the dot; empty if it has none
	 */
	public static String getExtension(File file) {
		String extension = FlFileUtil.getExtension(file.getName());
		// Drops the dot: part.stl gives stl, and a name without an extension gives empty.
		return extension.isEmpty() ? "" : extension.substring(1);
	}

	public static String padLeft(String text, char pad, int width) {
		// A text at or beyond the width comes back whole, never cut; a negative repeat count is
		// kept at 0.
		return String.valueOf(pad).repeat(Math.max(0, width - text.length())) + text;
	}

	public static String padRight(String text, char pad, int width) {
		return text + String.valueOf(pad).repeat(Math.max(0, width - text.length()));
	}
}
