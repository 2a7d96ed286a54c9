/*
 * Contract for a client's session with a server: identity and credentials, fire-and-forget or
 * waiting command execution, idle, lock and connection state, and shutdown.
 */
package com.zentaria.client.interfaces;

import com.zentaria.communication.ClientType;
import com.zentaria.communication.CommandAnswer;
import com.zentaria.util.classes.ServerAddress;

public interface ClientSession {
	
	/**
	 * Returns true for the placeholder NullClientSession, so callers can test for a missing
	 * session without instanceof.
	 */
	public boolean isNull();

	public String getSessionToken();

	public ClientType getClientType();

	public ServerAddress getServer();

	public String getUsername();

	public String getPasswordHash();
	
	public boolean isRunningBlockingCommand();

	public void run(final ClientBridgeCommand cmd);

	public CommandAnswer runAndWait(final ClientBridgeCommand cmd);

	public CommandAnswer runAndWait(final ClientBridgeCommand cmd, final long maxWait);
	
	public boolean isIdle();
	
	public boolean isServerLocked();	

	public boolean isSingleProcess();	

	public void closeConnection();

	public boolean isConnected();

	public void dispose();
	
	public void dispose(boolean interactive);
}
