/*
 * Sends the product's messages to one java.util.logging logger named com.zentaria, mapping error
 * to SEVERE, warn to WARNING, info to INFO and debug to FINE; the Throwable overloads pass the
 * error on for its stack trace.
 */
package com.zentaria.util.logger;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The product's log, written through java.util.logging.
 */
public class FlLogger {

	private static final Logger LOG = Logger.getLogger("com.zentaria");

	public static void error(String message) {
		LOG.severe(message);
	}

	public static void error(String message, Object[] details) {
		// The details are appended in brackets: message "Save failed" with {1, "a"} logs "Save
		// failed [1, a]".
		LOG.severe(message + " " + Arrays.toString(details));
	}

	public static void error(String message, Throwable error) {
		LOG.log(Level.SEVERE, message, error);
	}

	public static void warn(String message) {
		LOG.warning(message);
	}

	public static void warn(String message, Throwable error) {
		LOG.log(Level.WARNING, message, error);
	}

	public static void info(String message) {
		LOG.info(message);
	}

	public static void info(String message, Throwable error) {
		LOG.log(Level.INFO, message, error);
	}

	public static void debug(String message) {
		LOG.fine(message);
	}

	public static void debug(String message, Throwable error) {
		LOG.log(Level.FINE, message, error);
	}
}
