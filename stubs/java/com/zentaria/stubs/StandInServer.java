package com.zentaria.stubs;

import com.zentaria.client.interfaces.ClientWebSocketCommandManager;
import com.zentaria.communication.CommandAnswer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpointConfig;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

/**
 * Stand-in for the Zentaria computing server, which is not part of this library: a WebSocket endpoint on a loopback
 * port that speaks the client's binary protocol (the MSG_* codes of ClientWebSocketCommandManager, little-endian
 * integers, strings as their UTF-8 length and bytes) around the shared {@link ServerLogic}.
 *
 * <p>
 * Started as a program (<code>port folder [user password serverToken]</code>, by default user zentaria, password
 * zentaria and server token standin), it prints each command and upload that it receives and pushes each line of
 * its console, an answer text, to the clients as a server request.
 */
public class StandInServer {

	private static final int MSG_HANDSHAKE = 1, MSG_COMMAND = 2, MSG_ATTACHMENTS = 3, MSG_PARTIAL_ANSWER = 10,
			MSG_ANSWER = 11, MSG_ATTACHMENT_DATA = 12, MSG_STREAM_START = 13, MSG_STREAM_DATA = 14,
			MSG_ATTACHMENT_FAILED = 100, MSG_STARTUP_ERROR = 101, MSG_STARTED_SERVER = 102, MSG_STARTED_SERVICE = 103,
			MSG_STARTUP_ERROR_SERVICE = 104, MSG_RENDERER_EVENT = 105, MSG_RENDERER_DATA = 106, MSG_QUERY_LOCK = 110,
			MSG_LOCKED = 111, MSG_UNLOCKED = 112, MSG_PING = 120, MSG_CLOSE = 121, MSG_SESSION_TOKEN = 124,
			MSG_CREDENTIALS = 125, MSG_KEEPALIVE = 126;
	private static final int BLOCK = ClientWebSocketCommandManager.MAX_BLOCK_SIZE;

	private final ServerLogic logic;
	private final Server jetty;
	private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
	private final AtomicInteger streamIds = new AtomicInteger(1000000);
	private volatile String startupError;
	private boolean answering = true;
	private final List<Callable<?>> held = new ArrayList<Callable<?>>();

	public StandInServer(int port, ServerLogic logic) throws Exception {
		this.logic = logic;
		jetty = new Server(new InetSocketAddress("127.0.0.1", port));
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/");
		context.setClassLoader(StandInServer.class.getClassLoader());
		jetty.setHandler(context);
		WebSocketServerContainerInitializer.configure(context, (servletContext, container) -> {
			container.setDefaultMaxBinaryMessageBufferSize(4 * BLOCK);
			container.addEndpoint(ServerEndpointConfig.Builder.create(Connection.class, "/")
					.configurator(new ServerEndpointConfig.Configurator() {
						@Override
						public <T> T getEndpointInstance(Class<T> endpointClass) {
							return endpointClass.cast(new Connection());
						}
					}).build());
		});
		jetty.start();
		logic.setBaseUri("ws://127.0.0.1:" + getPort() + "/");
	}

	public static void main(String[] args) throws Exception {
		String[] login = args.length > 4 ? Arrays.copyOfRange(args, 2, 5) : new String[] { "zentaria", "zentaria", "standin" };
		StandInServer server = new StandInServer(Integer.parseInt(args[0]),
				new ServerLogic(new File(args[1]), login[0], login[1], login[2], System.out));
		System.out.println("Stand-in server listening on ws://127.0.0.1:" + server.getPort() + "/");
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = console.readLine(); line != null; line = console.readLine()) {
			if (!line.isBlank()) {
				server.push(line, new ArrayList<byte[]>());
			}
		}
		server.stop();
	}

	public int getPort() {
		return ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
	}

	public ServerLogic getLogic() {
		return logic;
	}

	public void stop() throws Exception {
		jetty.stop();
	}

	/** Sets the error that the server reports at the next handshakes; null for none. */
	public void setStartupError(String startupError) {
		this.startupError = startupError;
	}

	/**
	 * Whether the server answers commands. A busy server reads them but holds their answers; it sends them when it
	 * answers again.
	 */
	public void setAnswering(boolean answering) throws IOException {
		synchronized (held) {
			this.answering = answering;
			for (Callable<?> answer : answering ? held : List.<Callable<?>>of()) {
				call(answer);
			}
			held.clear();
		}
	}

	private static void call(Callable<?> job) throws IOException {
		try {
			job.call();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** @return the newest connection */
	public Connection connection() {
		return connections.get(connections.size() - 1);
	}

	/** Sends a server request to each client. */
	public void push(CommandAnswer request) throws IOException {
		List<byte[]> attachments = new ArrayList<byte[]>();
		push(AnswerWriter.write(request, attachments), attachments);
	}

	public void push(String answerText, List<byte[]> attachments) throws IOException {
		for (Connection connection : connections) {
			connection.sendAnswer(MSG_STREAM_START, MSG_STREAM_DATA, streamIds.incrementAndGet(), answerText, attachments);
		}
	}

	/** One client's connection. */
	public class Connection extends Endpoint {

		private Session session;
		private final ServerLogic.Session state = logic.new Session();
		private final Map<Integer, ReceivedCommand> pending = new HashMap<Integer, ReceivedCommand>();
		private final Map<Integer, Integer> pendingAttachments = new HashMap<Integer, Integer>();
		private final Map<Integer, Map<String, ByteArrayOutputStream>> pendingData = new HashMap<Integer, Map<String, ByteArrayOutputStream>>();
		private final Semaphore pings = new Semaphore(0);
		public final AtomicInteger keepAlives = new AtomicInteger();
		public volatile String clientType;
		public volatile String sessionToken;
		public volatile String credentials;

		@Override
		public void onOpen(Session session, EndpointConfig config) {
			this.session = session;
			connections.add(this);
			session.addMessageHandler(new MessageHandler.Whole<ByteBuffer>() {
				@Override
				public void onMessage(ByteBuffer message) {
					try {
						Connection.this.onMessage(message.order(ByteOrder.LITTLE_ENDIAN));
					} catch (Exception e) {
						logic.log("failed to read a message: " + e);
					}
				}
			});
		}

		@Override
		public void onClose(Session session, CloseReason reason) {
			connections.remove(this);
			logic.log("connection closed: " + reason.getReasonPhrase());
		}

		private void onMessage(ByteBuffer message) throws Exception {
			int type = message.getInt();
			switch (type) {
			case MSG_HANDSHAKE:
				String platform = readString(message);
				clientType = readString(message);
				logic.log("handshake from a " + clientType + " client on " + platform);
				boolean service = "SERVICECLIENT".equals(clientType);
				if (startupError != null) {
					send(message(service ? MSG_STARTUP_ERROR_SERVICE : MSG_STARTUP_ERROR, startupError.getBytes(StandardCharsets.UTF_8)));
				} else {
					send(message(service ? MSG_STARTED_SERVICE : MSG_STARTED_SERVER));
				}
				break;
			case MSG_COMMAND:
				int attachments = message.getInt();
				ReceivedCommand command = ReceivedCommand.parse(readString(message));
				if (attachments == 0) {
					answer(command);
				} else {
					pending.put(command.id, command);
					pendingAttachments.put(command.id, attachments);
					pendingData.put(command.id, new LinkedHashMap<String, ByteArrayOutputStream>());
				}
				break;
			case MSG_ATTACHMENTS:
				readAttachments(message.getInt(), message);
				break;
			case MSG_ATTACHMENT_FAILED:
				int id = message.getInt();
				logic.log("the client failed to send the attachments of command #" + id);
				pending.remove(id);
				break;
			case MSG_QUERY_LOCK:
				send(message(logic.isLocked() ? MSG_LOCKED : MSG_UNLOCKED));
				break;
			case MSG_PING:
				pings.release();
				break;
			case MSG_SESSION_TOKEN:
				sessionToken = readString(message);
				break;
			case MSG_CREDENTIALS:
				credentials = readString(message);
				break;
			case MSG_KEEPALIVE:
				keepAlives.incrementAndGet();
				break;
			default:
				logic.log("unknown message " + type);
			}
		}

		private void readAttachments(int id, ByteBuffer message) throws IOException {
			Map<String, ByteArrayOutputStream> data = pendingData.get(id);
			while (message.get() == 0) {
				String tag = readString(message);
				byte[] block = new byte[message.getInt()];
				message.get(block);
				data.computeIfAbsent(tag, t -> new ByteArrayOutputStream()).write(block);
				if (block.length == 0) {
					pendingAttachments.merge(id, -1, Integer::sum);
				}
			}
			if (pendingAttachments.get(id) == 0) {
				ReceivedCommand command = pending.remove(id);
				pendingAttachments.remove(id);
				for (Map.Entry<String, ByteArrayOutputStream> attachment : pendingData.remove(id).entrySet()) {
					command.attachments.put(attachment.getKey(), attachment.getValue().toByteArray());
				}
				answer(command);
			}
		}

		private void answer(ReceivedCommand command) throws IOException {
			List<byte[]> attachments = new ArrayList<byte[]>();
			String text = AnswerWriter.write(logic.handle(state, command), attachments);
			Callable<?> send = () -> {
				sendAnswer(MSG_ANSWER, MSG_ATTACHMENT_DATA, command.id, text, attachments);
				return null;
			};
			synchronized (held) {
				if (!answering) {
					held.add(send);
					return;
				}
			}
			call(send);
		}

		/**
		 * Sends an answer text, in parts where it is longer than a block, then its attachments, in blocks, each
		 * ended by an empty block.
		 */
		void sendAnswer(int answerType, int dataType, int id, String text, List<byte[]> attachments) throws IOException {
			byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
			int offset = 0;
			for (; utf8.length - offset > BLOCK; offset += BLOCK) {
				send(message(MSG_PARTIAL_ANSWER, id, Arrays.copyOfRange(utf8, offset, offset + BLOCK)));
			}
			send(message(answerType, id, attachments.size(), Arrays.copyOfRange(utf8, offset, utf8.length)));
			for (int i = 0; i < attachments.size(); i++) {
				byte[] data = attachments.get(i);
				for (int start = 0; start < data.length; start += BLOCK) {
					send(message(dataType, id, i, Arrays.copyOfRange(data, start, Math.min(data.length, start + BLOCK))));
				}
				send(message(dataType, id, i, new byte[0]));
			}
		}

		public void sendRendererEvent(int eventType, byte[] data) throws IOException {
			send(message(MSG_RENDERER_EVENT, eventType, data));
		}

		public void sendRendererData(byte[] data) throws IOException {
			send(message(MSG_RENDERER_DATA, data));
		}

		/** @return true if the client answers a ping within 10 seconds */
		public boolean ping() throws Exception {
			pings.drainPermits();
			send(message(MSG_PING));
			return pings.tryAcquire(10, TimeUnit.SECONDS);
		}

		/** Asks the client to close the connection. */
		public void close() throws IOException {
			send(message(MSG_CLOSE));
		}

		private void send(byte[] message) throws IOException {
			synchronized (this) {
				session.getBasicRemote().sendBinary(ByteBuffer.wrap(message));
			}
		}
	}

	/**
	 * @param parts integers, and byte arrays, each written as its length and its bytes
	 */
	private static byte[] message(int type, Object... parts) {
		int size = 4;
		for (Object part : parts) {
			size += part instanceof byte[] ? 4 + ((byte[]) part).length : 4;
		}
		ByteBuffer message = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).putInt(type);
		for (Object part : parts) {
			if (part instanceof byte[]) {
				message.putInt(((byte[]) part).length).put((byte[]) part);
			} else {
				message.putInt((Integer) part);
			}
		}
		return message.array();
	}

	private static String readString(ByteBuffer message) {
		byte[] utf8 = new byte[message.getInt()];
		message.get(utf8);
		return new String(utf8, StandardCharsets.UTF_8);
	}
}
