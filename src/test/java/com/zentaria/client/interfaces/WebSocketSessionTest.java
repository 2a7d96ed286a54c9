package com.zentaria.client.interfaces;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.communication.ClientType;
import com.zentaria.communication.CommandAnswer;
import com.zentaria.communication.ndata.NMultiFileDataBlock;
import com.zentaria.stubs.ReceivedCommand;
import com.zentaria.stubs.StandInServer;
import com.zentaria.systemutils.JsonMapParser;
import com.zentaria.util.classes.ServerAddress;
import com.zentaria.util.exceptions.FlException;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebSocketSessionTest {

	@TempDir
	Path dir;

	/**
	 * A nonblocking command that carries a Name parameter and a merge id. The test below sends one
	 * with id 0 and three with id 5 to see which ones reach the server.
	 */
	static class Queued extends NonblockingCommand {
		Queued(String name, int mergeId) {
			addParameter("Name", name);
			messageMergeId = mergeId;
		}
	}

	/**
	 * Polls every 100 ms up to 200 times, about 20 seconds, then asserts once more. A condition
	 * that never became true therefore fails the test.
	 */
	static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void connectsAndReportsStartupErrorsAndClosedPorts() throws Exception {
		try (StandIn s = new StandIn(dir)) {
			// When a session token and credentials are given, connect returns null, and the
			// server's connection records the client type, token and credentials as sent.
			assertNull(s.client.connect(s.address(), ClientType.DESKTOP, null, "token-1", "user=ann"));
			assertTrue(s.client.isConnected());
			assertEquals("DESKTOP", s.server.connection().clientType);
			assertEquals("token-1", s.server.connection().sessionToken);
			assertEquals("user=ann", s.server.connection().credentials);
		}
		try (StandIn s = new StandIn(dir)) {
			s.server.setStartupError("No licence for the solver");
			// The client wraps the startup error text between a fixed header line and a pointer to
			// the log file on the server computer.
			assertEquals("Fatal error when starting server\nNo licence for the solver\nFor details see the log file in "
					+ "COMSOLs preferences folder on the server computer", assertThrows(FlException.class,
							() -> s.client.connect(s.address(), ClientType.DESKTOP, null, null, null)).getMessage());
		}
		ServerAddress closed = new ServerAddress("127.0.0.1", StandIn.closedPort(), false);
		// This client has no handlers and a null blocker and exception handler, so the refused
		// connection is seen only as a thrown FlException.
		ClientWebSocketCommandManager client = new ClientWebSocketCommandManager(new CommandAnswerHandler[0], null, null);
		String message = assertThrows(FlException.class, () -> client.connect(
				closed, ClientType.DESKTOP, null, null, null)).getMessage();
		assertTrue(message.startsWith("Failed to connect to server\n") && message.contains("Connection refused"), message);
	}

	@Test
	void logsInWithTheServersTokenAndUserName() throws Exception {
		try (StandIn s = new StandIn(dir)) {
			s.client.connect(s.address(), ClientType.DESKTOP, null, null, null);
			s.client.runAndWait(new LoginCommand("ann", "tok", "wrong"));
			// A failed login is reported to the exception handler, not thrown from runAndWait, and
			// it leaves the session token empty.
			assertEquals("Wrong user name or password.", s.errors.poll(20, SECONDS).getMessage());
			assertEquals("", s.client.getSessionToken());

			CommandAnswer answer = s.client.runAndWait(new LoginCommand("ann", "tok", "secret"));
			assertNotEquals("", s.client.getSessionToken());
			assertEquals(answer.getSessionToken(), s.client.getSessionToken());
			assertEquals("ann", s.client.getUsername());
		}
	}

	@Test
	void blockingCommandsWaitForTheLockAndQueuedOnesMerge() throws Exception {
		try (StandIn s = new StandIn(dir).loggedIn()) {
			s.server.setAnswering(false);
			// Runs on a common-pool thread because runAndWait blocks until the held-back answer
			// arrives.
			CompletableFuture<CommandAnswer> first = CompletableFuture.supplyAsync(() -> s.client.runAndWait(new NamedCommand("first")));
			ReceivedCommand named = s.logic.await("NAMED");
			assertEquals(List.of("first", true), List.of(named.get("Name"), named.waiting));
			assertTrue(s.client.isRunningBlockingCommand());
			CompletableFuture<CommandAnswer> second = CompletableFuture.supplyAsync(() -> s.client.runAndWait(new NamedCommand("second")));
			// Half a second with no second NAMED command shows that the second blocking command
			// waits until the first one has its answer.
			assertNull(s.logic.poll("NAMED", 500));
			s.server.setAnswering(true);
			assertEquals("second", s.logic.await("NAMED").get("Name"));
			assertNotNull(first.get(20, SECONDS));
			assertNotNull(second.get(20, SECONDS));

			s.server.setAnswering(false);
			// Command a (id 0) is sent at once. b, c and d share id 5 while the server is silent.
			// Once answering resumes only d is sent, so the later commands with id 5 replaced the
			// earlier ones.
			s.client.run(new Queued("a", 0));
			for (String name : new String[] { "b", "c", "d" }) {
				s.client.run(new Queued(name, 5));
			}
			ReceivedCommand queued = s.logic.await("NONBLOCKING");
			assertEquals(List.of("a", false), List.of(queued.get("Name"), queued.waiting));
			assertNull(s.logic.poll("NONBLOCKING", 300));
			assertFalse(s.client.isIdle());
			s.server.setAnswering(true);
			assertEquals("d", s.logic.await("NONBLOCKING").get("Name"));
			assertNull(s.logic.poll("NONBLOCKING", 300));
			waitUntil(s.client::isIdle);

			s.server.connection().close();
			waitUntil(() -> !s.client.isConnected());
			// Each command run after the connection is lost produces one "Lost connection to
			// server" error, two here.
			s.client.run(new Queued("e", 0));
			s.client.run(new Queued("f", 0));
			for (int i = 0; i < 2; i++) {
				assertEquals("Lost connection to server", s.errors.poll(20, SECONDS).getMessage());
			}
			waitUntil(s.client::isIdle);
		}
	}

	@Test
	void attachmentsAndAnswersLargerThanABlockTravelWhole() throws Exception {
		// The model is two full blocks plus 12345 bytes, and the text is one and a half blocks of
		// characters, so both exceed a single block.
		byte[] model = new byte[2 * ClientWebSocketCommandManager.MAX_BLOCK_SIZE + 12345];
		new Random(1).nextBytes(model);
		String text = "x".repeat(ClientWebSocketCommandManager.MAX_BLOCK_SIZE * 3 / 2);
		try (StandIn s = new StandIn(dir).loggedIn()) {
			Map<String, Object> upload = Map.of("filestream", new ByteArrayInputStream(model), "name", "big.mph", "path",
					"Temporary", "user", "ann");
			CommandAnswer uploaded = s.client.runAndWait(new CommandRequest(upload, 110));
			Path stored = dir.resolve("server/Temporary/big.mph");
			assertArrayEquals(model, Files.readAllBytes(stored));
			assertEquals(stored.toString(), JsonMapParser.parse(uploaded.jsonmap).get("applicationid"));

			CommandAnswer request = new CommandAnswer();
			NMultiFileDataBlock block = new NMultiFileDataBlock();
			block.lengths = new int[] { model.length };
			block.data = model;
			request.fileTransfer = block;
			request.preferenceChange = new CommandAnswer.PreferenceChange();
			request.preferenceChange.props = new String[] { "big.text" };
			request.preferenceChange.values = new String[] { text };
			s.server.push(request);
			// The pushed answer carries the same model as a file block and the long text as a
			// preference value, so the server-to-client direction also crosses the block limit.
			CommandAnswer received = s.next(CommandAnswer.class);
			assertArrayEquals(model, ((NMultiFileDataBlock) received.fileTransfer).data);
			assertEquals(text, received.preferenceChange.values[0]);
		}
	}

	@Test
	void answerTimingsGoToTheTimeLogWhenItIsSet() throws Exception {
		Path timeLog = dir.resolve("time.log");
		// The property is set before StandIn creates the client. It is cleared in finally so that
		// later tests run without a time log.
		System.setProperty("cs.clienttimelog", timeLog.toString());
		try (StandIn s = new StandIn(dir).loggedIn()) {
			CommandAnswer request = new CommandAnswer();
			request.systemProperties = new CommandAnswer.SystemProperties();
			// The answer holds 100000 copies of the eight-character cs.timed, 800000 characters
			// before any markup. That makes it large enough for the seven-digit byte count the
			// pattern below requires.
			request.systemProperties.nameValuePairs = new String[100000];
			Arrays.fill(request.systemProperties.nameValuePairs, "cs.timed");
			s.server.push(request);
			s.next(CommandAnswer.class);
			s.client.runAndWait(new SimpleCommand());
		} finally {
			System.clearProperty("cs.clienttimelog");
		}
		String log = Files.readString(timeLog);
		// The log must start with handleCommandAnswer and contain an entry ending " ms  ("
		// followed by a seven-digit byte count and "bytes, 0 attachments)".
		assertTrue(log.startsWith("handleCommandAnswer") && log.matches("(?s).* ms  \\(\\d{7} bytes, 0 attachments\\).*"), log);
	}

	@Test
	void answersLockQueriesPingsKeepAliveAndServerClose() throws Exception {
		try (StandIn s = new StandIn(dir).loggedIn()) {
			assertFalse(s.client.isServerLocked());
			s.logic.setLocked(true);
			assertTrue(s.client.isServerLocked());
			assertTrue(s.server.connection().ping());

			BlockingQueue<ClientSession> lost = new LinkedBlockingQueue<>();
			s.client.setListener(lost::add);
			StandInServer.Connection connection = s.server.connection();
			// Waits for at least one keep-alive from the client before closing, so the keep-alive
			// path has run.
			waitUntil(() -> connection.keepAlives.get() > 0);
			connection.close();
			// When the server closes the connection, the listener receives the client object
			// itself.
			assertSame(s.client, lost.poll(20, SECONDS));
			assertFalse(s.client.isConnected());
		}
	}

	@Test
	void closingSendsTheLastCommandsAndFailsPendingOnes() throws Exception {
		try (StandIn s = new StandIn(dir).loggedIn()) {
			s.client.closeConnection();
			// Each of the three commands is awaited by its type separately, so the test checks
			// that all of them are sent, not their order.
			for (String type : new String[] { "PREPARE_CLOSE", "RESET_MODEL", "SHUTDOWN" }) {
				assertNotNull(s.logic.await(type), type);
			}
			waitUntil(() -> !s.client.isConnected());
		}
		try (StandIn s = new StandIn(dir).loggedIn()) {
			s.server.setAnswering(false);
			CompletableFuture<CommandAnswer> pending = CompletableFuture.supplyAsync(() -> s.client.runAndWait(new SimpleCommand()));
			assertNotNull(s.logic.await("SIMPLE"));
			s.client.dispose();
			// Dispose ends a runAndWait that is still waiting for its answer, and that call then
			// returns null.
			assertNull(pending.get(20, SECONDS));
		}
	}

	@Test
	void rendererEventsAndDataReachTheHandlers() throws Exception {
		try (StandIn s = new StandIn(dir).loggedIn()) {
			// Renderer event type 3 and its two-byte attachment arrive as Recorder's [type,
			// attachment] array. The type is boxed as an Integer, so it equals 3.
			s.server.connection().sendRendererEvent(3, new byte[] { 1, 2 });
			Object[] event = s.next(Object[].class);
			assertEquals(3, event[0]);
			assertArrayEquals(new byte[] { 1, 2 }, (byte[]) event[1]);
			s.server.connection().sendRendererData(new byte[] { 9 });
			assertArrayEquals(new byte[] { 9 }, s.next(byte[].class));
		}
	}
}
