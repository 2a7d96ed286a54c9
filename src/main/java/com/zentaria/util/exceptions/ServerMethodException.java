package com.zentaria.util.exceptions;

import java.util.ArrayList;
import java.util.List;

/**
 * An error in a method of an application that runs on the server, with the nodes and lines where it happened.
 */
public class ServerMethodException extends FlException {

	private static final long serialVersionUID = 1L;

	private final List<String> locations = new ArrayList<String>();

	public ServerMethodException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Each call adds one entry, so the same node and line can appear twice.
	 */
	public void addInfo(String node, int line) {
		locations.add(node + ":" + line);
	}

	/**
	 * @return the node and line of each error, as <code>node:line</code>
	 */
	public List<String> getLocations() {
		// This is the live list, not a copy; adding to it adds locations.
		return locations;
	}
}
