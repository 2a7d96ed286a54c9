package com.zentaria.client.interfaces;

import com.zentaria.client.communicationutil.ClientCadOperation;
import com.zentaria.client.communicationutil.ClientFileManager;
import com.zentaria.client.communicationutil.DatabaseRequestHandler;
import com.zentaria.communication.ClientType;
import com.zentaria.communication.CommandAnswer;
import com.zentaria.communication.ndata.NCadOperation;
import com.zentaria.communication.ndata.NDatabaseRequest;
import com.zentaria.communication.ndata.NFileTransfer;
import com.zentaria.stubs.ReceivedCommand;
import com.zentaria.stubs.ServerLogic;
import com.zentaria.stubs.StandInServer;
import com.zentaria.util.classes.ServerAddress;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;

/**
 * The server stand-in on a free loopback port and a client program wired to it as the example wires it: a
 * ServerAnswerHandler with the file, CAD and database handlers on a ClientWebSocketCommandManager, beside the
 * recording handlers.
 */
public class StandIn extends Recorder implements AutoCloseable {

	public final StandInServer server;
	public final ServerLogic logic;
	public final ClientFileManager files = new ClientFileManager();
	public final ClientCadOperation cad;
	public final ClientWebSocketCommandManager client;

	public StandIn(Path dir) throws Exception {
		this(dir, null);
	}

	public StandIn(Path dir, OverridableAction cadService) throws Exception {
		// The same user, password and token that loggedIn sends. ServerLogic takes the password
		// before the token, while LoginCommand takes the token before the password.
		logic = new ServerLogic(dir.resolve("server").toFile(), "ann", "secret", "tok", System.out);
		// Port 0 lets the system choose a free port; address() reads the one actually bound.
		server = new StandInServer(0, logic);
		cad = new ClientCadOperation(cadService);
		DatabaseRequestHandler databases = new DatabaseRequestHandler();
		client = new ClientWebSocketCommandManager(
				new CommandAnswerHandler[] { new ServerAnswerHandler(files, cad, databases), this }, this, this);
		// The handlers send their answers through the client, so each needs it before any server
		// request arrives.
		files.setClientChannel(client);
		cad.setClient(client);
		databases.setClient(client);
	}

	/** @return a loopback port that nothing listens on */
	public static int closedPort() throws IOException {
		// The socket is closed before returning, so nothing listens on the port unless another
		// process binds it meanwhile.
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	public ServerAddress address() {
		return new ServerAddress("127.0.0.1", server.getPort(), false);
	}

	/** Connects as a desktop client and logs in. */
	public StandIn loggedIn() {
		// connect throws FlException if the server cannot be reached, so the test fails here.
		client.connect(address(), ClientType.DESKTOP, null, null, null);
		client.runAndWait(new LoginCommand("ann", "tok", "secret"));
		return this;
	}

	/**
	 * Sends a server request, with its fields given as name, value pairs, and waits for the client's answer of the
	 * operation.
	 */
	public ReceivedCommand ask(Object request, String operation, Object... fields) throws Exception {
		// Fields alternate name and value, so an odd count throws ArrayIndexOutOfBoundsException.
		// Each name must be a public field of the request.
		for (int i = 0; i < fields.length; i += 2) {
			request.getClass().getField((String) fields[i]).set(request, fields[i + 1]);
		}
		CommandAnswer answer = new CommandAnswer();
		if (request instanceof NFileTransfer) {
			answer.fileTransfer = (NFileTransfer) request;
		} else if (request instanceof NCadOperation) {
			answer.cadOperation = (NCadOperation) request;
		} else {
			answer.databaseRequest = (NDatabaseRequest) request;
		}
		server.push(answer);
		return logic.await(operation);
	}

	/** Waits for the client's last answer of the operation, the one that is Done. */
	public ReceivedCommand awaitDone(String operation) throws Exception {
		ReceivedCommand answer = logic.await(operation);
		// Skips partial answers. A null from await ends the loop and is returned.
		while (answer != null && !"true".equals(answer.get("Done"))) {
			answer = logic.await(operation);
		}
		return answer;
	}

	@Override
	public void close() throws Exception {
		client.dispose();
		server.stop();
	}
}
