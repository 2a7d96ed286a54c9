package com.zentaria.communication;

/**
 * The kind of client that connects to the server.
 */
public enum ClientType {
	/**
	 * The example connects as DESKTOP; ServerContributor.init also receives the type.
	 */
	DESKTOP,
	SERVICECLIENT
}
