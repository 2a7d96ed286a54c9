/*
 * Placeholder session for when no real one exists. It reports null identity, ignores commands, and
 * returns null from both runAndWait forms. It says idle, unlocked, single-process and
 * disconnected, and closing or disposing it does nothing.
 */
package com.zentaria.client.interfaces;

import com.zentaria.communication.ClientType;
import com.zentaria.communication.CommandAnswer;
import com.zentaria.util.classes.ServerAddress;

public class NullClientSession implements ClientSession {

	@Override
	public boolean isNull() {
		return true;
	}

	@Override
	public String getSessionToken() {
		return null;
	}

	@Override
	public ServerAddress getServer() {
		return null;
	}

	@Override
	public String getUsername() {
		return null;
	}

	@Override
	public String getPasswordHash() {
		return null;
	}

	@Override
	public boolean isRunningBlockingCommand() {
		return false;
	}

	@Override
	public void run(ClientBridgeCommand cmd) {
	}

	@Override
	public CommandAnswer runAndWait(ClientBridgeCommand cmd) {
		// Callers that wait on a command must cope with a null answer here.
		return null;
	}

	@Override
	public CommandAnswer runAndWait(ClientBridgeCommand cmd, long maxWait) {
		return null;
	}

	@Override
	public boolean isServerLocked() {
		return false;
	}

	@Override
	public boolean isSingleProcess() {
		// This returns true even though no server, in process or remote, is attached.
		return true;
	}

	@Override
	public void closeConnection() {
	}

	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public void dispose() {
	}

	@Override
	public void dispose(boolean interactive) {
	}

	@Override
	public boolean isIdle() {
		return true;
	}

	@Override
	public ClientType getClientType() {
		return null;
	}
}
