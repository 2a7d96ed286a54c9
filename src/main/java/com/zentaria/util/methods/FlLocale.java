package com.zentaria.util.methods;

/**
 * The texts of the product's messages.
 */
public class FlLocale {

	/**
	 * Returns the text of a message: the resource key with its underscores turned to spaces and each word
	 * <code>X</code> replaced by the next argument (the arguments follow the key, each after a '#'). A message that
	 * starts with '#' is literal text.
	 */
	public static String getErrorString(String message) {
		if (message.startsWith("#")) {
			return message.substring(1);
		}
		// -1 keeps trailing empty arguments. Example: Cannot_open_X#a.mph gives Cannot open a.mph;
		// an X with no argument left stays X.
		String[] parts = message.split("#", -1);
		StringBuilder sb = new StringBuilder();
		int argument = 1;
		for (String word : parts[0].split("_")) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append("X".equals(word) && argument < parts.length ? parts[argument++] : word);
		}
		return sb.toString();
	}
}
