/*
 * Runs a complete client session from the console. It builds one answer handler over the file, CAD
 * and database helpers, plus a blocker and an error handler that only print, and hands all three
 * to a WebSocket command manager. The helpers are then pointed back at that manager. main drives
 * it in a fixed order: connect, log in, run the system-info and preferences commands, idle while
 * the server sends requests, then close and exit. describe turns each answer into a one-line
 * summary for the console.
 */
package com.zentaria.example;

import com.zentaria.client.communicationutil.ClientCadOperation;
import com.zentaria.client.communicationutil.ClientFileManager;
import com.zentaria.client.communicationutil.DatabaseRequestHandler;
import com.zentaria.client.interfaces.ClientBridgeCommand;
import com.zentaria.client.interfaces.ClientWebSocketCommandManager;
import com.zentaria.client.interfaces.CommandAnswerHandler;
import com.zentaria.client.interfaces.CommandBlocker;
import com.zentaria.client.interfaces.ExceptionHandler;
import com.zentaria.client.interfaces.LoginCommand;
import com.zentaria.client.interfaces.PreferencesCommand;
import com.zentaria.client.interfaces.ServerAnswerHandler;
import com.zentaria.client.interfaces.SystemInfoCommand;
import com.zentaria.communication.ClientType;
import com.zentaria.communication.CommandAnswer;
import com.zentaria.util.classes.ServerAddress;

import java.util.Arrays;

/**
 * Example client program: connects to a computing server, logs in, sends the client's system information and
 * preferences, serves the server's requests until Enter is pressed or the seconds given have passed, then closes the
 * connection.
 *
 * <p>
 * Arguments: <code>host port [seconds [user password serverToken]]</code>; by default 60 seconds, and the user, password
 * and server token of the stand-in server.
 */
public class ClientExample {

	public static void main(String[] args) throws Exception {
		// The host and port are required. With fewer than two arguments, args[0] or args[1]
		// throws, and a port that is not a number throws NumberFormatException.
		ServerAddress address = new ServerAddress(args[0], Integer.parseInt(args[1]), false);
		long seconds = args.length > 2 ? Long.parseLong(args[2]) : 60;
		// Indexes 3 to 5 are taken as user, password and server token only when there are at least
		// six arguments. With four or five arguments the extras are ignored and the built-in
		// defaults apply.
		String[] login = args.length > 5 ? Arrays.copyOfRange(args, 3, 6) : new String[] { "zentaria", "zentaria", "standin" };

		ClientFileManager files = new ClientFileManager();
		ClientCadOperation cad = new ClientCadOperation(null);
		DatabaseRequestHandler databases = new DatabaseRequestHandler();
		// Prints each request the server sends on its own, then hands it to the superclass so the
		// file, CAD and database helpers still get it. Dropping the super call would skip their
		// handling.
		ServerAnswerHandler handler = new ServerAnswerHandler(files, cad, databases) {
			@Override
			public void handleServerCommand(CommandAnswer request) {
				System.out.println("<- server request: " + describe(request));
				super.handleServerCommand(request);
			}
		};
		// Reports the start and end of a wait on a command by the on flag; it blocks nothing
		// itself.
		CommandBlocker blocker = new CommandBlocker() {
			@Override
			public void block(ClientBridgeCommand command, boolean on) {
				System.out.println((on ? "   waiting for " : "   done with ") + command.getCommandType());
			}

			@Override
			public void runQueuedCommand(Runnable job) {
				// Queued jobs run at once on the calling thread, with no queue in between.
				job.run();
			}
		};
		ExceptionHandler errors = new ExceptionHandler() {
			@Override
			public void handleLicenseExpired(Throwable ex, String loginName) {
				System.out.println("<- licence expired for " + loginName + ": " + ex.getMessage());
			}

			@Override
			public void handleException(Throwable ex) {
				System.out.println("<- error: " + ex.getMessage());
			}

			@Override
			public void handleFatalCommunicationException(Throwable ex) {
				System.out.println("<- communication failed: " + ex);
			}
		};

		// The manager can only be built after the handler exists, so the three helpers receive it
		// through setters afterwards. They are wired before connect, so any request arriving once
		// connected finds them ready.
		ClientWebSocketCommandManager client = new ClientWebSocketCommandManager(new CommandAnswerHandler[] { handler },
				blocker, errors);
		files.setClientChannel(client);
		cad.setClient(client);
		databases.setClient(client);

		System.out.println("-> connect to " + address.getUri());
		client.connect(address, ClientType.DESKTOP, null, null, null);
		// Installed after connect returns, so it reports only the losses from that point on.
		client.setListener(session -> System.out.println("<- the connection was lost"));

		System.out.println("-> log in as " + login[0]);
		// The login array goes in as index 0, 2, 1, that is user, server token, password, not in
		// argument order.
		client.runAndWait(new LoginCommand(login[0], login[2], login[1]));
		System.out.println("<- logged in as " + client.getUsername() + ", session " + client.getSessionToken());
		// Each command is run with runAndWait and its answer printed before the next one is sent.
		for (ClientBridgeCommand command : new ClientBridgeCommand[] { new SystemInfoCommand(), new PreferencesCommand() }) {
			System.out.println("-> " + command.toCommandString());
			System.out.println("<- " + describe(client.runAndWait(command)));
		}

		System.out.println("Serving the server's requests for " + seconds + " s; press Enter to stop.");
		// With the default of 60 seconds, the deadline is 60000 ms after now.
		long end = System.currentTimeMillis() + seconds * 1000;
		// Polls every 100 ms. available() turns nonzero once Enter puts a line into standard
		// input, so the loop ends within about 100 ms of the key or at the deadline.
		while (System.currentTimeMillis() < end && System.in.available() == 0) {
			Thread.sleep(100);
		}
		System.out.println("-> close the connection");
		client.closeConnection();
		System.out.println("<- closed");
		// System.exit ends the JVM even if other non-daemon threads are still alive.
		System.exit(0);
	}

	/**
	 * Renders an answer as its ServerAnswer name followed by the simple class name of each
	 * non-null payload, in field order. For example, an answer whose only payload is fileTransfer
	 * set to an NCopyFile, with no conflicts or lock info, gives "OK NCopyFile"; null gives "no
	 * answer".
	 */
	private static String describe(CommandAnswer answer) {
		if (answer == null) {
			return "no answer";
		}
		StringBuilder sb = new StringBuilder(answer.getServerAnswer().toString());
		for (Object part : new Object[] { answer.fileTransfer, answer.cadOperation, answer.databaseRequest,
				answer.preferences, answer.preferenceChange, answer.systemProperties }) {
			if (part != null) {
				sb.append(' ').append(part.getClass().getSimpleName());
			}
		}
		return sb.toString();
	}
}
