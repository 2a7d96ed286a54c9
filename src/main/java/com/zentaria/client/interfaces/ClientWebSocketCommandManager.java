/*
 * Runs commands against a remote server over a binary WebSocket connection, with this object as
 * the endpoint whose open, message, close and error callbacks a Jetty-based container drives.
 * Connecting opens the socket, optionally sends a session token and credentials, then sends a
 * handshake and blocks until the server reports a started server or service or a startup error.
 * Commands go out as little-endian framed messages, with attachments streamed in blocks of about
 * one megabyte. Each task waits in a pending map keyed by command ID until onMessage has collected
 * its answer and attachment blocks. The session, the closed flag and two latches are shared
 * between the sending methods and the callbacks, and dispose fails every pending command and stops
 * the keep-alive schedule.
 */
package com.zentaria.client.interfaces;

import com.zentaria.client.util.TimeLogWriter;
import com.zentaria.client.util.TimeProfiler;
import com.zentaria.client.util.WaitFlag;
import com.zentaria.communication.ClientType;
import com.zentaria.communication.CommandAnswer;
import com.zentaria.communication.util.CommandAnswerParser;
import com.zentaria.systemutils.JsonMapParser;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.FlVersion;
import com.zentaria.util.classes.ServerAddress;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.logger.FlLogger;
import com.zentaria.util.methods.FlFileUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.UnresolvedAddressException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.websocket.ClientEndpoint;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.http.HttpClientTransportOverHTTP;
import org.eclipse.jetty.io.MappedByteBufferPool;
import org.eclipse.jetty.util.ProcessorUtils;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.log.AbstractLogger;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.websocket.jsr356.ClientContainer;

/**
 * The annotation lets the WebSocket container call onOpen, onMessage, onClose and onError on the
 * same instance that connect and connectToAny pass to connectToServer.
 */
@ClientEndpoint
public class ClientWebSocketCommandManager extends AbstractClientBridge {
	// this is max block size (not a buffer size of a websocket container)
	public static final int MAX_BLOCK_SIZE = 1 * 1000 * 1000; // 1 MB

	/**
	 * Message types sent by the client; each frame starts with its type as a little-endian int
	 * written by writeInt.
	 */
	private static final int MSG_HANDSHAKE = 1;
	private static final int MSG_COMMAND = 2;
	private static final int MSG_ATTACHMENTS = 3;

	/**
	 * Answer messages from the server, dispatched in onMessage; partial answers collect fragments
	 * until an answer or answer-reset message closes them.
	 */
	private static final int MSG_PARTIAL_ANSWER = 10;
	private static final int MSG_ANSWER = 11;
	private static final int MSG_ATTACHMENT_DATA = 12;
	private static final int MSG_STREAM_START = 13;
	private static final int MSG_STREAM_DATA = 14;
	private static final int MSG_ANSWER_RESET = 15;

	/**
	 * Sent when reading an attachment block throws, carrying only the command ID, so the server
	 * learns that command's attachment stream ends early.
	 */
	private static final int MSG_ATTACHMENT_FAILED = 100;

	/**
	 * Startup outcomes that release connectLatch in handshake; the SERVICE variants also mark this
	 * connection as a service client.
	 */
	private static final int MSG_STARTUP_ERROR = 101;
	private static final int MSG_STARTED_SERVER = 102;
	private static final int MSG_STARTED_SERVICE = 103;
	private static final int MSG_STARTUP_ERROR_SERVICE = 104;

	/**
	 * Renderer messages are handed on unchanged to handleRendererEventType and
	 * handleRendererDataBlock.
	 */
	private static final int MSG_RENDERER_EVENT = 105;
	private static final int MSG_RENDERER_DATA = 106;

	/**
	 * Lock query sent by isServerLocked; the LOCKED and UNLOCKED replies set serverLocked and
	 * release lockLatch.
	 */
	private static final int MSG_QUERY_LOCK = 110;
	private static final int MSG_LOCKED = 111;
	private static final int MSG_UNLOCKED = 112;

	/**
	 * A received ping is echoed back with the same code, and a received close makes the client
	 * close its session.
	 */
	private static final int MSG_PING = 120;
	private static final int MSG_CLOSE = 121;

	/**
	 * Fatal errors carry a command ID; onMessage turns them into an FlException reported against
	 * the matching task.
	 */
	private static final int MSG_FATAL_ANSWER_ERROR = 122;
	private static final int MSG_FATAL_STREAM_ERROR = 123;

	/**
	 * Sent by sendSessionToken before the handshake.
	 */
	private static final int MSG_SESSION_TOKEN = 124;
	
	/**
	 * Sent by sendCredentials, after the session token and before the handshake.
	 */
	private static final int MSG_CREDENTIALS = 125;
	
	/**
	 * Sent every few seconds by KeepAliveTask; when received it is ignored.
	 */
	private static final int MSG_KEEPALIVE = 126;

	/**
	 * Guards disposed together with the check-then-register step in writeCommand, so no command is
	 * added after dispose has failed the pending ones.
	 */
	private final Object stateLock = new Object();
	private boolean disposed;

	/**
	 * Read when a container is created and each time handshake or isServerLocked waits, so
	 * setSettings affects only later connections and waits.
	 */
	private volatile ConnectionSettings settings = ConnectionSettings.DEFAULT;

	private WebSocketContainer container;
	private Session session;

	/**
	 * Both latches are also signalled in onClose, so a thread waiting for a reply is released at
	 * once when the connection drops rather than at its timeout.
	 */
	private final WaitFlag connectLatch = new WaitFlag(false);
	private final WaitFlag lockLatch = new WaitFlag(false);

	/**
	 * Starts true and becomes false only in onOpen; closeSession sets it true again, which stops
	 * reconnecting in onClose and pauses keep-alives.
	 */
	private boolean closed = true;
	/**
	 * Set once a command that closes the connection runs, so block still reaches the superclass
	 * after the socket is gone.
	 */
	private boolean closedByCommand;

	/**
	 * Null means no startup error; an empty string means an error arrived without text.
	 */
	private String startupError;

	private boolean serverLocked;
	private boolean serviceClient;
	private final String disconnectMessage;

	/**
	 * Handed this manager on an unexpected close so it can restore the session; null disables that
	 * and lets checkConnected report the lost connection.
	 */
	private SessionAware listener;

	/**
	 * Tasks waiting for answers, keyed by command ID; the maps are synchronized because the
	 * sending thread and the WebSocket callback threads both touch them.
	 */
	private final Map<Integer, Task> pendingCommands = Collections
			.synchronizedMap(new HashMap<Integer, Task>());
	/**
	 * Tasks started by the server through MSG_STREAM_START rather than by a local command.
	 */
	private final Map<Integer, Task> pendingStreams = Collections
			.synchronizedMap(new HashMap<Integer, Task>());
	/**
	 * Answer text fragments per command ID, kept until the final answer message joins and decodes
	 * them.
	 */
	private final Map<Integer, BufferStream> partialAnswers = Collections
			.synchronizedMap(new HashMap<Integer, BufferStream>());
	/**
	 * Set by connectToAny while it closes the old session; onClose then keeps the session
	 * reference and clears the flag, which ends connectToAny's wait loop.
	 */
	private volatile boolean reconnecting = false;

	/**
	 * Server-side application ID from the last upload answer (operation 110); uploadFile presets
	 * it to "failed".
	 */
	private String applicationUri = null;
	/**
	 * Session URIs from operation 40 answers, in arrival order; the service path of connect
	 * returns the last one.
	 */
	private final List<String> uris = Collections.synchronizedList(new ArrayList<String>());
	private String appSessionToken;

	/**
	 * One thread runs every KeepAliveTask scheduled by setListener; dispose shuts it down.
	 */
	private final ScheduledExecutorService keepAliveScheduler = Executors.newSingleThreadScheduledExecutor();

	private static final int KEEP_ALIVE_INTERVAL_SECONDS = 11;

	/**
	 * Same as the four-argument constructor with no extra disconnect text.
	 */
	public ClientWebSocketCommandManager(CommandAnswerHandler[] commandAnswerHandlers,
			CommandBlocker blocker, ExceptionHandler exceptionHandler) {
		this(commandAnswerHandlers, blocker, exceptionHandler, null);
	}

	public ClientWebSocketCommandManager(CommandAnswerHandler[] commandAnswerHandlers,
			CommandBlocker blocker, ExceptionHandler exceptionHandler, String disconnectMessage) {
		super(commandAnswerHandlers, blocker, exceptionHandler);

		this.disconnectMessage = disconnectMessage;
	}

	/**
	 * Each call schedules one more KeepAliveTask, so calling it twice doubles the keep-alive
	 * traffic; after dispose has shut the scheduler down, scheduling is rejected.
	 */
	public void setListener(SessionAware listener) {
		if (listener == null) {
			throw new NullPointerException("Parameter listener cannot be null");
		}
		this.listener = listener;

		// Send a keep-alive message every 11 seconds
		keepAliveScheduler.scheduleWithFixedDelay(new KeepAliveTask(this), KEEP_ALIVE_INTERVAL_SECONDS,
				KEEP_ALIVE_INTERVAL_SECONDS, TimeUnit.SECONDS);
	}

	/**
	 * Without a listener, onClose no longer hands the manager over for reconnecting.
	 */
	private void clearListener() {
		this.listener = null;
	}

	/**
	 * Has two paths: an already connected service client asked for a URI starting with "new"
	 * requests another session from the same server with operation 40; any other case opens a
	 * fresh container and socket and performs the handshake. Returns the URI for service clients
	 * and null otherwise.
	 */
	public String connect(ServerAddress server, ClientType clientType, String existingSessionId,
			String sessionToken, String params) {
		// An existing session ID is used as the URI in place of the server address.
		String uri = existingSessionId != null ? existingSessionId : server.getUri().toString();

		// Already connected as a service client: request another session from the same server.
		if (uri.startsWith("new") && isConnected() && clientType.equals(ClientType.SERVICECLIENT)) {
			Map<String, String> info = new HashMap<>();
			info.put("version", FlVersion.currentVersion().getFullName());

			// For "new=model.mph" the filename is "model.mph"; a local .mph or .mphapp file that
			// exists is uploaded first, and the server-side ID from the upload answer replaces the
			// local name as the application ID.
			if (uri.startsWith("new=")) {
				String filename = uri.replace("new=", "");
				String extension = FlFileUtil.getExtension(filename);
				if (extension.equals(".mph") || extension.equals(".mphapp")) {
					File f = new File(filename);
					if (f.exists()) {
						uploadFile(filename, "Temporary");
						if(applicationUri != null) {
							filename = applicationUri;
						}
					}
				}
				info.put("applicationid", filename);
			} else {
				info.put("applicationid", "");
			}

			info.put("servertype", "APPSERVER");
			info.put("preload", "false");
			info.put("id", "");
			info.put("appargnames", System.getProperty("cs.appargnames", ""));
			info.put("appargvalues", System.getProperty("cs.appargvalues", ""));

			// Operation 40 waits for the answer, and applySessionToken appends its "uri"; without
			// one the previous last entry is returned, and an empty list makes get throw.
			CommandAnswer answer = runAndWait(new CommandRequest(info, 40));
			applySessionToken(answer);
			return uris.get(uris.size() - 1);
		}

		// The token and credentials frames go out before the handshake frame, so they reach the
		// server ahead of it on the same socket.
		try {
			container = createContainer(settings);
			container.connectToServer(this, URI.create(uri));
			FlLogger.info(String.format("Opening web socket connection: [URI=%s]", uri));
			if (sessionToken != null) {
				sendSessionToken(sessionToken);
			}
			if (params != null) {
				sendCredentials(params);
			}
			clientType = handshake(clientType);
		} catch (Exception e) {
			// The half-built container is stopped before wrapping the error; an unresolved host
			// adds the host name, and a timeout adds a timeout text, otherwise the cause's own
			// message is appended.
			disposeContainer(container);
			container = null;
			FlException ex = new FlException("Failed_to_connect_to_server", e);
			if (e instanceof UnresolvedAddressException) {
				ex.appendMessage("Unknown_host_X#" + server.getHost());
			}
			if (e instanceof TimeoutException) {
				ex.appendMessage("Connection_timed_out");
			} else if (e.getMessage() != null) {
				ex.appendMessage("#" + e.getMessage());
			}
			throw ex;
		}
		// startupError is filled by a startup-error message during handshake; an empty string
		// still fails but adds no detail.
		if (startupError != null) {
			FlException ex = new FlException("Fatal_error_when_starting_server");
			if (startupError.length() > 0) {
				ex.appendMessage("#" + startupError);
			}
			ex.appendMessage("For_details_see_the_log_file_in_COMSOLs_preferences_folder_on_the_server_computer");
			throw ex;
		}
		// clientType and server are stored only after the handshake succeeded without a startup
		// error.
		this.clientType = clientType;
		this.server = server;
		return clientType.equals(ClientType.SERVICECLIENT) ? uri : null;
	}
	
	/**
	 * Uploads the file with operation 110 and returns the server-side ID; when not connected it
	 * returns "failed" without sending anything.
	 */
	private String uploadFile(String filename, String path) {
		applicationUri = "failed";
		if (isConnected()) {
			Map<String, Object> uploadInfo = new HashMap<>();
			try {
				uploadInfo.put("filestream", new FileInputStream(new File(filename)));
				uploadInfo.put("name", new File(filename).getName());
				uploadInfo.put("path", path);
				uploadInfo.put("user", getUsername());

				CommandAnswer answer = runAndWait(new CommandRequest(uploadInfo, 110));
				applySessionToken(answer);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				throw new FlException("File_not_found", e);
			}
		}
		return applicationUri;
	}

	/**
	 * Operation 80 only for a connected service client that started without error; other cases do
	 * nothing.
	 */
	public void requestShutdown() {
		if (startupError == null && isConnected() && clientType.equals(ClientType.SERVICECLIENT)) {
			CommandAnswer answer = runAndWait(new CommandRequest(null, 80));
			applySessionToken(answer);
		}
	}

	/**
	 * Checks a service answer and stores its results: permission denied and fail throw, ok parses
	 * the JSON map and dispatches on its numeric "operationid" (80 shutdown, 40 new session, 110
	 * upload). A missing or non-numeric operationid makes parseInt throw.
	 */
	public void applySessionToken(CommandAnswer answer) {
		if (answer == null) {
			throw new FlException("Server_communication_failure");
		}
	
		switch (answer.serviceAnswer) {
		case permissiondenied:
			throw new FlException("Not_authorized");
		case fail:
			throw new FlException("Server_command_failed");
		case ok:
			Map<String, String> params = JsonMapParser.parse(answer.jsonmap);
			int operationId = Integer.parseInt(params.get("operationid"));
			switch (operationId) {
			case 80:
				break;
			case 40:
				if (params.keySet().contains("uri")) {
					String uri = params.get("uri");
					uris.add(uri);
				}
				if (params.keySet().contains("appsessionauthenticationtoken")) {
					appSessionToken = params.get("appsessionauthenticationtoken");
				}
				break;
			case 110:
				applicationUri = params.get("applicationid");
				break;
			default:
				throw new IllegalArgumentException("Unknown command");
			}
			break;
		default:
			throw new IllegalArgumentException("Undefined service response");
		}
	}

	/**
	 * Sends platform and client type, then blocks on connectLatch for the idle timeout (60 seconds
	 * with DEFAULT); the reply handled in onMessage decides between server and service client and
	 * may set startupError.
	 */
	private ClientType handshake(ClientType clientType) {
		startupError = null;
		checkConnected();

		BufferStream buffer = new BufferStream(4);
		DataOutputStream out = new DataOutputStream(buffer);

		try {
			writeInt(out, MSG_HANDSHAKE);
			writeString(out, SystemUtil.Platform.current().name());
			writeString(out, clientType.name());
		} catch (IOException e) {
			// This should not happen.
			throw new IllegalStateException(e);
		}
		// Reset before sending, so a signal left from an earlier exchange cannot count, while a
		// reply arriving before the await starts is still kept.
		connectLatch.reset();
		sendBuffer(buffer);

		try {
			boolean finished = connectLatch.awaitSignalTimeout(settings.getIdleTimeout(),
					settings.getIdleTimeoutUnit());
			if (!finished) {
				throw new FlException("Failed_to_connect_to_server");
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Internal error. "
					+ "Interrupted while initializing connection.", e);
		}

		// The server's started-service or service-error reply overrides the requested client type.
		return serviceClient ? ClientType.SERVICECLIENT : clientType;
	}

	private void sendSessionToken(String sessionToken) {
		sendTypedString(MSG_SESSION_TOKEN, sessionToken);
	}

	private void sendCredentials(String params) {
		sendTypedString(MSG_CREDENTIALS, params);
	}

	/**
	 * Frame layout: type int, UTF-8 byte length, then the bytes, all through the little-endian
	 * helpers.
	 */
	private void sendTypedString(int type, String string) {
		if (string == null) {
			throw new NullPointerException("sessionToken");
		}
		BufferStream buffer = new BufferStream(4);
		DataOutputStream out = new DataOutputStream(buffer);

		try {
			writeInt(out, type);
			writeString(out, string);
		} catch (IOException e) {
			// This should not happen.
			throw new IllegalStateException(e);
		}

		sendBuffer(buffer);
	}

	/**
	 * Throws only when the socket is not open, was not closed on purpose and no listener can
	 * reconnect; the error is marked to force the client to close.
	 */
	private void checkConnected() {
		if (!isConnected() && !closed && this.listener == null) {
			FlException flEx = new FlException("Lost_connection_to_server");
			if (disconnectMessage != null) {
				flEx.appendMessage(disconnectMessage);
			}
			flEx.setForceClose(true);
			throw flEx;
		}
	}

	/**
	 * Closing commands drop the listener before running, so the close they cause is not treated as
	 * a drop that needs reconnecting.
	 */
	@Override
	protected void execute(boolean waitForCompletion, long timeout, ChannelQueue cmdQueue,
			ClientBridgeCommand cmd) {
		if (cmd.closesConnection()) {
			clearListener();
			closedByCommand = true;
		}
		super.execute(waitForCompletion, timeout, cmdQueue, cmd);
	}

	/**
	 * While the connection is down, blocking is skipped unless a closing command is in progress.
	 */
	@Override
	public void block(ClientBridgeCommand cmd, boolean on) {
		if (isConnected() || closedByCommand) {
			super.block(cmd, on);
		}
	}

	/**
	 * An answer whose exception forces a close clears the listener and disposes the manager even
	 * if the superclass handling throws.
	 */
	@Override
	protected void handleAnswerStatus(ClientBridgeCommand command, CommandAnswer answer,
			boolean waitForCompletion) {
		if (answer != null && answer.exception != null && answer.exception.forceClose) {
			clearListener();

			try {
				super.handleAnswerStatus(command, answer, waitForCompletion);
			} finally {
				dispose();
			}
		} else {
			super.handleAnswerStatus(command, answer, waitForCompletion);
		}
	}

	/**
	 * Sends bytes 0 to size() of the buffer and waits until the send has completed. A null session
	 * is only logged as a closed connection. The buffer is then reset and a fresh stream over it
	 * is returned, so callers such as writeCommand reassign out and keep writing the next frame.
	 */
	private DataOutputStream sendBuffer(BufferStream buffer) {
		try {
			session.getAsyncRemote().sendBinary(ByteBuffer.wrap(buffer.getBuffer(), 0, buffer.size()))
					.get();
		} catch (NullPointerException e) {
			// A NullPointerException with a live session did not come from a closed connection, so
			// it is rethrown.
			if (session != null) {
				throw e;
			}
			FlLogger.warn("Failed to send message. Connection was closed.");
		} catch (ExecutionException e) {
			throw new IllegalStateException(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Failed to send message. Thread was interrupted.", e);
		}

		buffer.reset();
		return new DataOutputStream(buffer);
	}

	/**
	 * Blocks without timeout until the reply releases the semaphore; interruption restores the
	 * flag and aborts.
	 */
	@Override
	protected void pauseOn(Semaphore replyReceivedLock) {
		try {
			replyReceivedLock.acquire();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Internal error. " + "Interrupted while waiting for reply.", e);
		}
	}

	/**
	 * Open means a session exists and reports itself open; closed is not consulted.
	 */
	@Override
	public boolean isConnected() {
		if (session == null || !session.isOpen()) {
			return false;
		}
		return true;
	}

	/**
	 * Marks the manager disposed under stateLock so writeCommand stops registering tasks, fails
	 * those pending, and swaps in a handler that ignores errors so failures while closing are not
	 * reported. The container is then stopped on a separate thread.
	 */
	@Override
	public void dispose(boolean interactive) {
		synchronized (stateLock) {
			disposed = true;
			failPendingCommands();
		}
		keepAliveScheduler.shutdown();
		errorHandler = NullCommunicationErrorHandler.INSTANCE;
		closeSession();
		if (container != null) {
			disposeContainer(container);
			container = null;
		}
	}

	/**
	 * Each pending command is failed without a cause and cancelled, then the map is emptied;
	 * pendingStreams and partialAnswers keep their entries.
	 */
	private void failPendingCommands() {
		synchronized (stateLock) {
			for (Task task : pendingCommands.values()) {
				task.setFailure(null);
				task.cancel();
			}

			pendingCommands.clear();
		}
	}

	/**
	 * closed is set before closing, so the resulting onClose sees a deliberate close and does not
	 * reconnect.
	 */
	private void closeSession() {
		closed = true;
		if (isConnected()) {
			try {
				session.close();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Refuses to close a connection that is not open rather than letting the superclass try.
	 */
	@Override
	public void closeConnection() {
		if (!isConnected()) {
			throw new IllegalStateException("Tried to disconnect while not connected.");
		}
		super.closeConnection();
	}

	/**
	 * Sends a lock query and waits on lockLatch for the write timeout, not the idle timeout; the
	 * reply or a close signals it.
	 */
	@Override
	public boolean isServerLocked() {
		BufferStream buffer = new BufferStream(4);
		DataOutputStream out = new DataOutputStream(buffer);

		try {
			writeInt(out, MSG_QUERY_LOCK);
		} catch (IOException e) {
			// This should not happen.
			throw new IllegalStateException(e);
		}
		lockLatch.reset();
		sendBuffer(buffer);

		try {
			boolean finished = lockLatch.awaitSignalTimeout(settings.getWriteTimeout(),
					settings.getWriteTimeoutUnit());
			if (!finished) {
				throw new FlException("Failed_to_connect_to_server");
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Internal error. "
					+ "Interrupted while checking if server is locked.", e);
		}

		return serverLocked;
	}

	/**
	 * Runs when the socket closes: waiters on both latches are released, pending commands fail,
	 * and the reconnect flag is cleared. An unplanned close with a listener hands the manager to
	 * it; under tests this happens only when cs.reconnecttest is set.
	 */
	@OnClose
	public void onClose() {
		connectLatch.signal();
		lockLatch.signal();

		// During connectToAny the session reference is kept, since a new one is about to replace
		// it.
		if (!reconnecting) {
			session = null;
		}
		failPendingCommands();
		reconnecting = false;

		if (closed == false && listener != null
				&& (!SystemUtil.isRunningTest() || System.getProperty("cs.reconnecttest") != null)) {
			listener.setSession(this);
		}
	}

	/**
	 * Marks the connection as open so closeSession and onClose can tell a planned close from a
	 * dropped one.
	 */
	@OnOpen
	public void onOpen(Session session) {
		this.session = session;
		closed = false;
	}

	/**
	 * Only logs; cleanup happens in onClose.
	 */
	@OnError
	public void onError(Throwable error) {
		FlLogger.error("Web socket connection error.", error);
	}

	@Override
	public boolean isSingleProcess() {
		return false;
	}

	/**
	 * Writes go to an in-memory buffer, so an IOException is not expected and is rethrown
	 * unchecked.
	 */
	@Override
	protected boolean sendCommand(CommandTask task) {
		try {
			return writeCommand(task);
		} catch (IOException e) {
			// This should not happen.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sends one command frame (type, attachment count, command string) and then, if attachments
	 * are requested, frames of type MSG_ATTACHMENTS with the command ID and records of marker byte
	 * 0, tag, length and data. A trailing byte 1 ends each frame. Each attachment is read block by
	 * block until an empty block, which is written too so the receiver sees its end. Returns false
	 * only when already disposed.
	 */
	private boolean writeCommand(CommandTask task) throws IOException {
		synchronized (stateLock) {
			if (disposed) {
				return false;
			}
			// Registered before anything is sent, so an answer that arrives quickly already finds
			// its task.
			pendingCommands.put(task.getCommand().getCommandID(), task);
		}
		checkConnected();

		final int blockSize = MAX_BLOCK_SIZE;
		BufferStream buffer = new BufferStream(1000);
		DataOutputStream out = new DataOutputStream(buffer);

		writeInt(out, MSG_COMMAND);

		String[] requestedAttachments = task.getCommand().getAttachmentTags();

		writeInt(out, requestedAttachments.length);
		writeString(out, task.getCommand().toCommandString());

		out = sendBuffer(buffer);

		if (requestedAttachments.length > 0) {
			writeInt(out, MSG_ATTACHMENTS);
			writeInt(out, task.getCommand().getCommandID());
			// The frame header takes 8 bytes, so blockStart is 8 and the size check counts only
			// body bytes.
			int blockStart = out.size();

			for (String attachmentTag : requestedAttachments) {
				byte[] attachmentData;
				do {
					try {
						attachmentData = task.getCommand()
								.getAttachmentBlock(
										attachmentTag,
										// blockSize hint
										blockSize);
					} catch (RuntimeException e) {
						// The partly built frame is discarded and a failure frame with the command
						// ID is sent before the exception is rethrown; the task stays in
						// pendingCommands.
						buffer.reset();
						DataOutputStream errOut = new DataOutputStream(buffer);
						writeInt(errOut, MSG_ATTACHMENT_FAILED);
						writeInt(errOut, task.getCommand().getCommandID());
						sendBuffer(buffer);
						throw e;
					}
					// With 900000 body bytes buffered and a 200000-byte block next, 900000 +
					// 200000 exceeds 1000000, so the frame is closed with byte 1 and sent first.
					// Only data lengths are compared, and one block larger than blockSize still
					// goes into one frame.
					if (out.size() + attachmentData.length - blockStart > blockSize) {
						// Time to send buffered data, filling the body
						// up to "blockSize" bytes.
						out.writeByte(1);
						out = sendBuffer(buffer);

						// New packet body; append command ID:
						writeInt(out, MSG_ATTACHMENTS);
						writeInt(out, task.getCommand().getCommandID());
					}
					out.writeByte(0);
					writeString(out, attachmentTag);
					writeInt(out, attachmentData.length);
					out.write(attachmentData);
				} while (attachmentData.length > 0);
				// A zero length block means the attachment is done.

			}

			// Closes the last frame with byte 1 and sends it.
			out.writeByte(1);
			sendBuffer(buffer);
		}
		return true;
	}

	/**
	 * Reads the little-endian type and dispatches. For answer and attachment messages it records
	 * which map and key to clean up, so any failure removes that command from pendingCommands and
	 * is reported with its task, which may be null.
	 */
	@OnMessage
	public void onMessage(ByteBuffer message) {
		message.order(ByteOrder.LITTLE_ENDIAN);

		int commandId = -1;
		Task task = null;

		Map<Integer, Task> completeFrom = null;
		Integer commandKey = null;
		try {
			int msg = message.getInt();
			switch (msg) {
			case MSG_STARTED_SERVER:
				serviceClient = false;
				connectLatch.signal();
				break;
			case MSG_LOCKED:
				serverLocked = true;
				lockLatch.signal();
				break;
			case MSG_UNLOCKED:
				serverLocked = false;
				lockLatch.signal();
				break;
			case MSG_STARTED_SERVICE:
				serviceClient = true;
				connectLatch.signal();
				break;
			case MSG_STARTUP_ERROR:
				serviceClient = false;
				startupError = readString(message);
				if (startupError == null) {
					startupError = "";
				}
				connectLatch.signal();
				break;
			case MSG_STARTUP_ERROR_SERVICE:
				serviceClient = true;
				startupError = readString(message);
				if (startupError == null) {
					startupError = "";
				}
				connectLatch.signal();
				break;
			// A final answer and an answer reset are handled the same way here.
			case MSG_ANSWER:
				commandId = message.getInt();
				commandKey = commandId;
				completeFrom = pendingCommands;
				task = pendingCommands.get(commandId);
				completeCommandAnswer(commandId, message, pendingCommands);
				break;
			case MSG_PARTIAL_ANSWER:
				commandId = message.getInt();
				commandKey = commandId;
				appendPartialAnswer(message, commandId);
				break;
			case MSG_ANSWER_RESET:
				commandId = message.getInt();
				commandKey = commandId;
				completeFrom = pendingCommands;
				task = pendingCommands.get(commandId);
				completeCommandAnswer(commandId, message, pendingCommands);
				break;
			case MSG_ATTACHMENT_DATA:
				commandId = message.getInt();
				commandKey = commandId;
				completeFrom = pendingCommands;
				task = pendingCommands.get(commandId);
				handleAttachmentData(commandId, message, pendingCommands);
				break;
			// A stream started by the server gets a new task, registered before its header is
			// parsed so completeCommandAnswer can find it; stream tasks are not removed on
			// failure.
			case MSG_STREAM_START:
				commandId = message.getInt();
				task = new ServerCommandTask();
				pendingStreams.put(commandId, task);
				completeCommandAnswer(commandId, message, pendingStreams);
				break;
			case MSG_STREAM_DATA:
				commandId = message.getInt();
				task = pendingStreams.get(commandId);
				handleAttachmentData(commandId, message, pendingStreams);
				break;
			// Fatal errors are thrown into the catch below so they reach reportFailure with their
			// task, which stays in its map.
			case MSG_FATAL_ANSWER_ERROR:
				commandId = message.getInt();
				task = pendingCommands.get(commandId);
				FlException ex = new FlException("Fatal_communication_error");
				ex.appendMessage(readString(message));
				throw ex;
			case MSG_FATAL_STREAM_ERROR:
				commandId = message.getInt();
				task = pendingStreams.get(commandId);
				ex = new FlException("Fatal_communication_error");
				ex.appendMessage(readString(message));
				throw ex;
			// Event type, byte length, then that many bytes.
			case MSG_RENDERER_EVENT:
				int eventType = message.getInt();
				int length = message.getInt();
				byte[] data = new byte[length];
				message.get(data);
				handleRendererEventType(eventType, data);
				break;
			case MSG_RENDERER_DATA:
				length = message.getInt();
				data = new byte[length];
				message.get(data);
				handleRendererDataBlock(data);
				break;
			case MSG_PING:
				sendOpcode(MSG_PING);
				break;
			case MSG_KEEPALIVE:
				break;
			// closed is still false here, so the resulting onClose treats this as unplanned and
			// may reconnect through the listener.
			case MSG_CLOSE:
				session.close();
				break;
			// Unknown types are reported through the catch, with no task.
			default:
				throw new Exception("Unknown message type.");
			}
		} catch (Throwable t) {
			if (completeFrom != null) {
				completeFrom.remove(commandKey);
			}
			reportFailure(t, task);
		}
	}

	/**
	 * A frame of a single little-endian int; used for ping replies and keep-alives.
	 */
	private void sendOpcode(int opcode) {
		BufferStream buffer = new BufferStream(4);
		DataOutputStream out = new DataOutputStream(buffer);
		try {
			writeInt(out, opcode);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		sendBuffer(buffer);
	}

	/**
	 * Reads the expected attachment count, then the answer text: a plain string, or a last
	 * fragment appended to the stored ones. Fragments of 600000 and 400000 bytes are decoded as
	 * one 1000000-byte string. The text is parsed before the task is looked up; the task then gets
	 * the count and answer and, once complete, leaves the map and is completed. Timing is logged
	 * with size and count.
	 */
	private void completeCommandAnswer(int commandId, ByteBuffer message, Map<Integer, Task> from)
			throws Exception {
		TimeProfiler t = new TimeProfiler("handleCommandAnswer");
		Task task;
		int numExpected = message.getInt();
		String str;
	
		BufferStream partialAnswer = partialAnswers.get(commandId);
		if (partialAnswer != null) {
			// The other fragments are received in separate calls to onMessage
			appendPartialAnswer(message, commandId);
			partialAnswers.remove(commandId);
			// Only size() bytes are decoded, since the backing array can be longer than the data
			// written.
			str = decodeUtf8(partialAnswer.getBuffer(), partialAnswer.size());
		} else {
			str = readString(message);
		}
	
		CommandAnswer answer = CommandAnswerParser.parse(new StringReader(str));
		if (answer == null) {
			throw new IllegalArgumentException("Received unknown string.");
		}
	
		if (!from.containsKey(commandId)) {
			throw new IllegalArgumentException("Unknown command ID: " + commandId);
		}
	
		task = from.get(commandId);
		task.setExpectedCount(numExpected);
		task.setAnswer(answer);
		if (task.isComplete()) {
			from.remove(commandId);
			task.complete();
		}
		t.stop();
		t.setLabel("(" + str.length() + " bytes, " + numExpected + " attachments)");
		TimeLogWriter.getInstance().writeLog(t);
	}

	/**
	 * A message holds records of attachment number, byte length and data until the buffer is
	 * exhausted; each block is stored on the task. After completion removes the task, any further
	 * record in the same message fails with an unknown command ID.
	 */
	private void handleAttachmentData(int commandId, ByteBuffer message, Map<Integer, Task> from) {
		while (message.hasRemaining()) {
			int attachmentNumber = message.getInt();
	
			byte[] data = new byte[message.getInt()];
			message.get(data);
	
			if (from.containsKey(commandId)) {
				Task task = from.get(commandId);
				task.storeBlock(attachmentNumber, data);
				if (task.isComplete()) {
					from.remove(commandId);
					task.complete();
				}
			} else {
				throw new IllegalArgumentException("Unknown command ID: " + commandId);
			}
		}
	}

	/**
	 * The first fragment for a command creates a buffer with room for one block, which grows as
	 * needed.
	 */
	private void appendPartialAnswer(ByteBuffer message, int commandId) throws IOException {
		BufferStream buffer = partialAnswers.get(commandId);
		if (buffer == null) {
			buffer = new BufferStream(MAX_BLOCK_SIZE);
			partialAnswers.put(commandId, buffer);
		}

		byte[] fragment = new byte[message.getInt()];
		message.get(fragment);

		buffer.write(fragment);
	}

	/**
	 * DataOutputStream writes big-endian, so reversing the bytes first puts little-endian on the
	 * wire: 2 is sent as 02 00 00 00, matching the little-endian ByteBuffer used in onMessage.
	 */
	private void writeInt(DataOutputStream out, int value) throws IOException {
		out.writeInt(Integer.reverseBytes(value));
	}

	/**
	 * The length prefix is the UTF-8 byte count, not the char count: "é" is one char but two
	 * bytes.
	 */
	private void writeString(DataOutputStream out, String value) throws IOException {
		byte[] utf8;
		utf8 = value.getBytes(Charset.forName("UTF8"));
		writeInt(out, utf8.length);
		out.write(utf8);
	}

	/**
	 * A negative length encodes null; the startup cases turn that into an empty string.
	 */
	private String readString(ByteBuffer message) throws IOException {
		int length = message.getInt();
		if (length < 0) {
			return null;
		}
		byte[] utf8 = new byte[length];
		message.get(utf8);
		return decodeUtf8(utf8, utf8.length);
	}

	private String decodeUtf8(byte[] buf, int length) {
		return new String(buf, 0, length, Charset.forName("UTF8"));
	}

	/**
	 * Picks the first candidate whose host and port match the current server, otherwise the first
	 * that accepts a plain TCP connection. It then closes the current session and waits for
	 * onClose before connecting a new container. Without a usable candidate it clears sessionToken
	 * and repeats the handshake on the existing connection.
	 */
	public void connectToAny(String[] candidates, ClientType clientType) {
		URI candidateUri = null;
		try {
			String uri = null;
			if (candidates != null && candidates.length > 0) {
				boolean foundLocal = false;
				for (int i = 0; i < candidates.length && !foundLocal; i++) {
					URI test = new URI(candidates[i]);
					String host = test.getHost();
					int port = test.getPort();

					if (server != null && server.getHost().equals(host) && server.getPort() == port) {
						uri = candidates[i];
						foundLocal = true;
					} else {
						try {
							// The probe socket only tests reachability and is closed right away;
							// any failure moves on to the next candidate.
							Socket socket = new Socket(host, test.getPort());
							uri = candidates[i];
							foundLocal = true;
							socket.close();
						} catch (Exception e) {
							// Try next one
						}
					}
				}
			}

			if (uri != null && !uri.isEmpty()) {
				candidateUri = URI.create(uri);

				reconnecting = true;
				closeSession();
				// Polls every 200 ms; at the eleventh poll j exceeds 10 and the flag is cleared,
				// so the wait is at most about 2.2 seconds if onClose never runs.
				int j = 0;
				while (reconnecting) {
					j++;
					Thread.sleep(200);
					if (j > 10) {
						reconnecting = false;
					}
				}
				disposeContainer(container);
				container = createContainer(settings);
				container.connectToServer(this, candidateUri);
			} else {
				sessionToken = "";
			}
			handshake(clientType);
			this.clientType = clientType;
		} catch (Exception e) {
			FlException ex = new FlException("Failed_to_connect_to_server", e);
			if (e instanceof UnresolvedAddressException && candidateUri != null) {
				ex.appendMessage("Unknown_host_X#" + candidateUri.getHost());
			}
			if (e instanceof TimeoutException) {
				ex.appendMessage("Connection_timed_out");
			} else if (e.getMessage() != null) {
				ex.appendMessage("#" + e.getMessage());
			}
			throw ex;
		}
		if (startupError != null) {
			FlException ex = new FlException("Fatal_error_when_starting_server");
			if (startupError.length() > 0) {
				ex.appendMessage("#" + startupError);
			}
			ex.appendMessage("For_details_see_the_log_file_in_COMSOLs_preferences_folder_on_the_server_computer");
			throw ex;
		}
	}

	/**
	 * Returns the live synchronized list itself, so callers see later additions.
	 */
	public List<String> getUris() {
		return uris;
	}

	/**
	 * The application session token from the last operation 40 answer that carried one.
	 */
	public String getSessionToken2() {
		return appSessionToken;
	}

	/**
	 * Immutable timeout sets: the connect timeout goes to the HTTP client, the idle timeout bounds
	 * the handshake wait and the write timeout bounds the lock query. The private constructor
	 * limits them to DEFAULT and FAST.
	 */
	public static class ConnectionSettings {

		public static final ConnectionSettings DEFAULT = new ConnectionSettings(60, TimeUnit.SECONDS,
				30, TimeUnit.SECONDS, -1, TimeUnit.MILLISECONDS);
		public static final ConnectionSettings FAST = new ConnectionSettings(10, TimeUnit.SECONDS,
				10, TimeUnit.SECONDS, 10, TimeUnit.SECONDS);

		private final long connectTimeout;
		private final TimeUnit connectTimeoutUnit;

		private final long idleTimeout;
		private final TimeUnit idleTimeoutUnit;

		private final long writeTimeout;
		private final TimeUnit writeTimeoutUnit;

		private ConnectionSettings(long connectTimeout, TimeUnit connectTimeoutUnit, long idleTimeout,
				TimeUnit idleTimeoutUnit, long writeTimeout, TimeUnit writeTimeoutUnit) {
			this.connectTimeout = connectTimeout;
			this.connectTimeoutUnit = connectTimeoutUnit;
			this.idleTimeout = idleTimeout;
			this.idleTimeoutUnit = idleTimeoutUnit;
			this.writeTimeout = writeTimeout;
			this.writeTimeoutUnit = writeTimeoutUnit;
		}

		public long getConnectTimeout() {
			return connectTimeout;
		}

		public TimeUnit getConnectTimeoutUnit() {
			return connectTimeoutUnit;
		}

		public long getIdleTimeout() {
			return idleTimeout;
		}

		public TimeUnit getIdleTimeoutUnit() {
			return idleTimeoutUnit;
		}

		public long getWriteTimeout() {
			return writeTimeout;
		}

		public TimeUnit getWriteTimeoutUnit() {
			return writeTimeoutUnit;
		}

	}

	/**
	 * Applies to containers created and waits started afterwards; null is rejected.
	 */
	public void setSettings(ConnectionSettings settings) {
		Objects.requireNonNull(settings, "settings");
		this.settings = settings;
	}

	/**
	 * Installs the Jetty log bridge, which Log.setLog sets for the whole process, and allows
	 * binary messages 10000 bytes larger than one block to leave room for frame headers. The
	 * connect timeout is converted to milliseconds before the container starts.
	 */
	private static WebSocketContainer createContainer(ConnectionSettings settings) {
		Log.setLog(new JettyLogger(JettyLogger.class.getSimpleName()));
		ClientContainer container = new ClientContainer(createHttpClient());
		container.setDefaultMaxBinaryMessageBufferSize(MAX_BLOCK_SIZE + 10000);

		long connectTimeout = settings.getConnectTimeoutUnit().toMillis(settings.getConnectTimeout());
		container.getClient().setConnectTimeout(connectTimeout);
		try {
			container.start();
		} catch (Exception e) {
			throw new RuntimeException("Unable to start Jetty client container.", e);
		}
		return container;
	}

	/**
	 * Stops the container on a fresh single thread so the caller, possibly a WebSocket callback
	 * thread, does not block; shutdown after queuing lets that thread end once stop returns. A
	 * null container is ignored.
	 */
	private static void disposeContainer(WebSocketContainer container) {
		if (container instanceof LifeCycle) {
			ExecutorService executorService = Executors.newSingleThreadExecutor();
			executorService
			.execute(() -> {
				try {
					((LifeCycle) container).stop();
				} catch (Exception e) {
					FlLogger.error("Exception while disposing the web socket container.", e);
				}
			});
			executorService.shutdown();
		}
	}

	/**
	 * Uses half the available processors as selector count, clamped to 1..8: 12 processors give 6,
	 * 2 give 1, 32 give 8. Pool threads are daemons so they do not keep the JVM running.
	 */
	private static HttpClient createHttpClient() {
		int selectors = 1;
		int availableProcessors = ProcessorUtils.availableProcessors() / 2;
		selectors = Math.min(8, Math.max(selectors, availableProcessors));

		HttpClient httpClient = new HttpClient(new HttpClientTransportOverHTTP(selectors),
				new SslContextFactory.Client());
		QueuedThreadPool executor = new QueuedThreadPool();
		String name = "WebSocketClient@" + new SslContextFactory.Client().hashCode();
		executor.setName(name);
		executor.setDaemon(true);
		httpClient.setExecutor(executor);
		httpClient.setByteBufferPool(new MappedByteBufferPool());

		return httpClient;
	}

	/**
	 * Forwards Jetty's log output to FlLogger; debug is reported as disabled and cannot be turned
	 * on.
	 */
	private static class JettyLogger extends AbstractLogger {

		private final String name;

		JettyLogger(String name) {
			this.name = name;
		}

		@Override
		public void debug(Throwable error) {
			FlLogger.debug(null, error);
		}

		@Override
		public void debug(String format, Object... args) {
			FlLogger.debug(formatMessage(format, args));
		}

		@Override
		public void debug(String message, Throwable error) {
			FlLogger.debug(message, error);
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public void ignore(Throwable ignored) {
			debug(ignored);
		}

		@Override
		public void info(Throwable error) {
			FlLogger.info(null, error);
		}

		@Override
		public void info(String format, Object... args) {
			FlLogger.info(formatMessage(format, args));
		}

		@Override
		public void info(String message, Throwable error) {
			FlLogger.info(message, error);
		}

		@Override
		public boolean isDebugEnabled() {
			return false;
		}

		@Override
		public void setDebugEnabled(boolean enabled) {
		}

		@Override
		public void warn(Throwable error) {
			FlLogger.warn(null, error);
		}

		@Override
		public void warn(String format, Object... args) {
			FlLogger.warn(formatMessage(format, args));
		}

		@Override
		public void warn(String message, Throwable error) {
			FlLogger.warn(message, error);
		}

		@Override
		protected Logger newLogger(String fullname) {
			return new JettyLogger(fullname);
		}

		/**
		 * Appends the arguments rather than filling placeholders: "x {}" with [5] becomes "x {}
		 * [5]".
		 */
		private static String formatMessage(String format, Object... args) {
			if ((args != null) && (args.length != 0)) {
				return format + " " + Arrays.toString(args);
			}

			return format;
		}

	}

	/**
	 * Exposes the internal array so sendBuffer can wrap it without a copy; only the first size()
	 * bytes are valid.
	 */
	private static class BufferStream extends ByteArrayOutputStream {

		public BufferStream(int size) {
			super(size);
		}

		public byte[] getBuffer() {
			return buf;
		}

	}

	/**
	 * Swallows every error once the manager is disposed.
	 */
	private enum NullCommunicationErrorHandler implements ExceptionHandler {

		INSTANCE;

		@Override
		public void handleLicenseExpired(Throwable error, String loginName) {
		}

		@Override
		public void handleException(Throwable error) {
		}

		@Override
		public void handleFatalCommunicationException(Throwable error) {
		}

	}

	/**
	 * Runs on the scheduler thread and sends a keep-alive opcode while the connection is not
	 * marked closed.
	 */
	private static class KeepAliveTask implements Runnable {

		private final ClientWebSocketCommandManager manager;

		private volatile boolean stopped;

		KeepAliveTask(ClientWebSocketCommandManager manager) {
			this.manager = manager;
		}

		@Override
		public void run() {
			if (!manager.closed && !stopped) {
				try {
					manager.sendOpcode(MSG_KEEPALIVE);
				} catch (RuntimeException e) {
					// A failed keep-alive must not end the schedule: keep-alives go on after a reconnect.
					FlLogger.warn("Failed to send keep-alive message.", e);
				}
			}
		}

	}

}
