package com.zentaria.stubs;

import com.zentaria.client.interfaces.ClientWebSocketCommandManager;
import com.zentaria.communication.AttachmentProvider;
import com.zentaria.communication.ClientType;
import com.zentaria.communication.CommandAnswer;
import com.zentaria.communication.CommandInput;
import com.zentaria.communication.ServerContributor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Zentaria computing server, which is not part of this library, as it runs in the client's process:
 * the ServerContributor plug-in (registered in META-INF/services) around the shared {@link ServerLogic}. Its folder
 * is the property cs.standin.folder (else standin in the temporary folder); it logs in user zentaria with password
 * zentaria and server token standin.
 */
public class StandInContributor implements ServerContributor {

	/** The server logic; a test may set its own before the client starts. */
	public static ServerLogic logic = new ServerLogic(
			new File(System.getProperty("cs.standin.folder", System.getProperty("java.io.tmpdir") + File.separator + "standin")),
			"zentaria", "zentaria", "standin", System.out);
	private static volatile StandInContributor current;

	private final Map<Integer, CommandAnswer> undelivered = new ConcurrentHashMap<Integer, CommandAnswer>();
	private final AtomicInteger messageIds = new AtomicInteger();
	private Object client;
	private Method serverCommandHandler;

	/** @return the contributor that the client in this process uses */
	public static StandInContributor current() {
		return current;
	}

	@Override
	public Object init(ClientType clientType, Object client, Method serverCommandHandler, Method rendererHandler) {
		this.client = client;
		this.serverCommandHandler = serverCommandHandler;
		current = this;
		logic.log("in-process session for a " + clientType + " client");
		return logic.new Session();
	}

	@Override
	public CommandAnswer runCommand(CommandInput input, Object handle, AttachmentProvider attachments) {
		ReceivedCommand command = ReceivedCommand.of(input);
		for (String tag : attachments.getAttachmentTags()) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			for (byte[] block = attachments.getAttachmentBlock(tag, ClientWebSocketCommandManager.MAX_BLOCK_SIZE); block.length > 0;
					block = attachments.getAttachmentBlock(tag, ClientWebSocketCommandManager.MAX_BLOCK_SIZE)) {
				data.write(block, 0, block.length);
			}
			command.attachments.put(tag, data.toByteArray());
		}
		return logic.handle((ServerLogic.Session) handle, command);
	}

	/** Sends a server request to the client; it is kept until the client has taken it. */
	public void push(CommandAnswer request) throws Exception {
		int sender = messageIds.incrementAndGet();
		undelivered.put(sender, request);
		serverCommandHandler.invoke(client, sender, request, sender);
	}

	@Override
	public void clearAttachmentsInClientCommunicator(int sender) {
		undelivered.remove(sender);
	}

	@Override
	public void close(boolean interactive) {
		logic.log("in-process session closed" + (interactive ? " by the user" : ""));
	}
}
