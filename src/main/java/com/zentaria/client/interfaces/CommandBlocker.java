/*
 * Hooks to switch blocking on or off per command and to run queued jobs.
 */
package com.zentaria.client.interfaces;

public interface CommandBlocker {

	public void block(final ClientBridgeCommand cmd, final boolean on);
	public void runQueuedCommand(final Runnable job);
}
