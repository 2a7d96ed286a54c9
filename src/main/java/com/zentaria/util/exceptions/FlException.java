package com.zentaria.util.exceptions;

import com.zentaria.util.methods.FlLocale;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An error of the product, described by a list of messages. A message is a resource key with its arguments after
 * '#' characters (<code>Unknown_host_X#host</code>), or literal text after a leading '#'. Each message may carry
 * name, value pairs.
 */
public class FlException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final List<String> messages = new ArrayList<String>();
	private final List<String[][]> parameterPairs = new ArrayList<String[][]>();
	private boolean forceClose;
	private boolean localized;
	private String serverClass;
	private String messageUrlText;

	public FlException(String message) {
		this(message, null);
	}

	public FlException(String message, Throwable cause) {
		super(cause);
		appendMessage(message);
	}

	public FlException(Throwable cause) {
		// The leading '#' marks the cause's text as literal; "disk full" becomes "#disk full".
		this("#" + (cause.getMessage() != null ? cause.getMessage() : cause.toString()), cause);
	}

	public void appendMessage(String message) {
		appendMessage(message, new String[0][]);
	}

	public void appendMessage(String message, String[][] pairs) {
		messages.add(message);
		// The two lists stay the same length, so the pairs at index i belong to message i.
		parameterPairs.add(pairs != null ? pairs : new String[0][]);
	}

	public void clearMessages() {
		messages.clear();
		parameterPairs.clear();
	}

	/**
	 * Adds a name, value pair to the last message.
	 */
	public void addParameterPair(String name, String value) {
		// Needs at least one message; after clearMessages, the get below throws.
		int last = parameterPairs.size() - 1;
		// Arrays have a fixed length, so the pairs are copied into one a slot longer.
		String[][] pairs = Arrays.copyOf(parameterPairs.get(last), parameterPairs.get(last).length + 1);
		pairs[pairs.length - 1] = new String[] { name, value };
		parameterPairs.set(last, pairs);
	}

	/**
	 * @return the name, value pairs of each message
	 */
	public List<String[][]> getParameterPairs() {
		// The live list is returned, not a copy.
		return parameterPairs;
	}

	@Override
	public String getMessage() {
		StringBuilder sb = new StringBuilder();
		for (String message : messages) {
			// Messages are joined by line breaks.
			if (sb.length() > 0) {
				sb.append('\n');
			}
			// Localized messages are used as they stand; the others go through
			// FlLocale.getErrorString.
			sb.append(localized ? message : FlLocale.getErrorString(message));
		}
		return sb.toString();
	}

	public boolean isForceClose() {
		return forceClose;
	}

	public void setForceClose(boolean forceClose) {
		this.forceClose = forceClose;
	}

	public String getServerClass() {
		return serverClass;
	}

	public void setServerClass(String serverClass) {
		this.serverClass = serverClass;
	}

	public void setLocalized(boolean localized) {
		this.localized = localized;
	}

	public String getMessageUrlText() {
		return messageUrlText;
	}

	public void setMessageUrlText(String messageUrlText) {
		this.messageUrlText = messageUrlText;
	}
}
