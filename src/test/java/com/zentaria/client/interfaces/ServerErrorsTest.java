package com.zentaria.client.interfaces;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.communication.CommandAnswer;
import com.zentaria.communication.ndata.NApplicationMethodError;
import com.zentaria.communication.ndata.NConflict;
import com.zentaria.communication.ndata.NException;
import com.zentaria.communication.ndata.NLicenseException;
import com.zentaria.communication.ndata.NServerLockedInfo;
import com.zentaria.stubs.ServerLogic;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.exceptions.LicenseException;
import com.zentaria.util.exceptions.ServerMethodException;
import com.zentaria.util.exceptions.UnexpectedServerException;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerErrorsTest {

	@TempDir
	Path dir;

	/**
	 * Wraps the exception in an otherwise empty answer and waits up to 20 seconds for the first
	 * entry on the errors queue. The result is null if nothing arrived in time.
	 */
	static Throwable push(StandIn s, NException exception) throws Exception {
		CommandAnswer answer = new CommandAnswer();
		answer.exception = exception;
		s.server.push(answer);
		return s.errors.poll(20, SECONDS);
	}

	@Test
	void serverExceptionsReachTheCallerAsTheirKinds() throws Exception {
		try (StandIn s = new StandIn(dir).loggedIn()) {
			NException product = ServerLogic.error("Element 7 is inverted.");
			product.messageList.get(0).parameterPairs = new String[][] { { "element", "7" } };
			// Stack frames travel as class#method#file#line strings. The assertion below expects
			// this one to become StackTraceElement("com.zentaria.mesh.Mesher", "build",
			// "Mesher.java", 42).
			product.stackTrace = new String[] { "com.zentaria.mesh.Mesher#build#Mesher.java#42" };
			product.serverFlExceptionClass = "MeshException";
			product.messageUrl = "help/mesh.html";
			FlException fl = (FlException) push(s, product);
			// The check is on the exact class. The server-side name MeshException survives only as
			// text in getServerClass and does not select a subclass.
			assertEquals(FlException.class, fl.getClass());
			assertEquals("Element 7 is inverted.", fl.getMessage());
			assertArrayEquals(new String[][] { { "element", "7" } }, fl.getParameterPairs().get(0));
			assertEquals(new StackTraceElement("com.zentaria.mesh.Mesher", "build", "Mesher.java", 42), fl.getStackTrace()[0]);
			assertEquals("MeshException", fl.getServerClass());
			assertEquals("help/mesh.html", fl.getMessageUrlText());

			NLicenseException licence = new NLicenseException();
			licence.zentariaError = true;
			licence.messageList = ServerLogic.error("No licence for the solver.").messageList;
			// Two detail strings come back as a single string joined by a newline, as the
			// assertion below expects.
			licence.details = new String[] { "feature SOLVER", "expired 2026-01-01" };
			LicenseException le = (LicenseException) push(s, licence);
			assertEquals("No licence for the solver.", le.getMessage());
			assertArrayEquals(new String[] { "feature SOLVER\nexpired 2026-01-01" }, le.getDetails());

			NException method = ServerLogic.error("Error in method.");
			NApplicationMethodError location = new NApplicationMethodError();
			location.node = "methods/m1";
			location.line = 3;
			method.applicationMethodErrors = List.of(location);
			assertEquals(List.of("methods/m1:3"), ((ServerMethodException) push(s, method)).getLocations());

			// Built by hand with a raw message instead of through ServerLogic.error. The
			// assertions expect an UnexpectedServerException whose message puts an out-of-memory
			// line before the raw text. Its cause and suppressed entries come from the nested
			// NExceptions.
			NException crash = new NException();
			crash.message = "java.lang.IllegalStateException";
			crash.outOfMemory = true;
			crash.hasLogFile = true;
			crash.cause = ServerLogic.error("Solver failed.");
			crash.suppressedExceptions = List.of(ServerLogic.error("Cleanup failed."));
			UnexpectedServerException unexpected = (UnexpectedServerException) push(s, crash);
			assertEquals("Out of memory on server\njava.lang.IllegalStateException", unexpected.getMessage());
			assertTrue(unexpected.hasLogFile() && unexpected.isOutOfMemory());
			assertEquals("Solver failed.", unexpected.getCause().getMessage());
			assertEquals("Cleanup failed.", unexpected.getSuppressed()[0].getMessage());
		}
	}

	@Test
	void licenceExpiryConflictsAndLocksGoToTheirHandlers() throws Exception {
		try (StandIn s = new StandIn(dir).loggedIn()) {
			CommandAnswer expired = new CommandAnswer();
			expired.licenseExpired = new CommandAnswer.LicenseExpired();
			expired.licenseExpired.exception = ServerLogic.error("The licence has expired.");
			expired.licenseExpired.link = "ann";
			s.server.push(expired);
			// The expiry arrives as Recorder's [exception, loginName] array, and the answer's link
			// value appears as the second element.
			Object[] event = s.next(Object[].class);
			assertEquals("The licence has expired.", ((Throwable) event[0]).getMessage());
			assertEquals("ann", event[1]);

			CommandAnswer conflict = new CommandAnswer();
			conflict.conflicts = List.of(new NConflict(), new NConflict());
			s.server.push(conflict);
			// Conflicts reach handleConflict as one list, so its size counts both NConflict
			// entries.
			assertEquals(2, s.next(List.class).size());

			CommandAnswer locked = new CommandAnswer();
			locked.serverLockedInfo = new NServerLockedInfo();
			s.server.push(locked);
			assertNotNull(s.next(NServerLockedInfo.class));
		}
	}

	@Test
	void aForceCloseExceptionDisposesTheConnection() throws Exception {
		try (StandIn s = new StandIn(dir).loggedIn()) {
			NException shutdown = ServerLogic.error("The server shuts down.");
			shutdown.forceClose = true;
			FlException error = (FlException) push(s, shutdown);
			assertEquals("The server shuts down.", error.getMessage());
			assertTrue(error.isForceClose());
			// The disconnect happens on another thread after the error is reported, so the test
			// polls for up to about 20 seconds.
			WebSocketSessionTest.waitUntil(() -> !s.client.isConnected());
			// After the forced close, runAndWait returns null and the client stays disconnected.
			assertEquals(null, s.client.runAndWait(new SimpleCommand()));
			assertFalse(s.client.isConnected());
		}
	}
}
