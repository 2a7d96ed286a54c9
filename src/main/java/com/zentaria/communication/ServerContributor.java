package com.zentaria.communication;

import java.lang.reflect.Method;

/**
 * A server that runs in the same process as the client.
 */
public interface ServerContributor {

	/**
	 * Starts a session for the client. The server calls serverCommandHandler (int sender, CommandAnswer, int msgId)
	 * and rendererHandler (RendererEvent) on client.
	 *
	 * @return the handle of the session, passed to runCommand
	 */
	public Object init(ClientType clientType, Object client, Method serverCommandHandler, Method rendererHandler);

	/**
	 * handle is the object that init returned. attachments supplies the command's binary blocks,
	 * which end with an empty block.
	 */
	public CommandAnswer runCommand(CommandInput input, Object handle, AttachmentProvider attachments);

	public void clearAttachmentsInClientCommunicator(int sender);

	/**
	 * Ends the contributor's sessions.
	 */
	public void close(boolean interactive);
}
