package com.zentaria.client.interfaces;

/**
 * An object which implements this interface is interested in being notified about a new {@link ClientSession} object.
 */
public interface SessionAware {
	/**
	 * Will be called with the new client session object.
	 * 
	 * @param newInstance new ClientSession object
	 */
	void setSession(final ClientSession newInstance);
}
