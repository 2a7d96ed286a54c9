package com.zentaria.communication;

/**
 * What the server should do with its session when the client shuts down.
 */
public enum ClientShutdownDecision {
	/**
	 * DEFAULT is the only decision this enum offers.
	 */
	DEFAULT
}
