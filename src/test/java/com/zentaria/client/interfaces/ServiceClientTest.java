package com.zentaria.client.interfaces;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zentaria.communication.ClientType;
import com.zentaria.stubs.ReceivedCommand;
import com.zentaria.stubs.StandInServer;
import com.zentaria.systemutils.JsonMapParser;
import com.zentaria.util.exceptions.FlException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceClientTest {

	@TempDir
	Path dir;

	@Test
	void aServiceClientOpensNewSessionsWithItsModelAndReconnects() throws Exception {
		Path model = Files.write(dir.resolve("beam.mph"), new byte[] { 1, 2, 3 });
		try (StandIn s = new StandIn(dir)) {
			String base = s.address().getUri().toString();
			// With no session command, connect returns the server address's base URI as a string.
			assertEquals(base, s.client.connect(s.address(), ClientType.SERVICECLIENT, null, null, null));
			assertEquals("Not authorized", assertThrows(FlException.class,
					() -> s.client.connect(s.address(), ClientType.SERVICECLIENT, "new", null, null)).getMessage());
			// The refused attempt still reaches the server, as a REQUEST with operation id 40.
			assertEquals("40", s.logic.await("REQUEST").get("operationid"));

			s.client.runAndWait(new LoginCommand("ann", "tok", "secret"));
			String session = s.client.connect(s.address(), ClientType.SERVICECLIENT, "new=" + model, null, null);
			Path uploaded = dir.resolve("server/Temporary/beam.mph");
			assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(uploaded));
			assertEquals("110", s.logic.await("REQUEST").get("operationid"));
			ReceivedCommand newSession = s.logic.await("REQUEST");
			Map<String, String> input = JsonMapParser.parse(newSession.get("input"));
			assertEquals(uploaded.toString(), input.get("applicationid"));
			assertEquals("APPSERVER", input.get("servertype"));
			assertEquals(base + "?session=1", session);
			assertNotNull(s.client.getSessionToken2());

			s.client.requestShutdown();
			assertEquals("80", s.logic.await("REQUEST").get("operationid"));

			StandInServer.Connection first = s.server.connection();
			// The first address is port 1 on loopback, which is expected to refuse, so the client
			// has to move on to the session URI. assertNotSame shows that a new connection was
			// opened.
			s.client.connectToAny(new String[] { "ws://127.0.0.1:1/", session }, ClientType.SERVICECLIENT);
			assertNotSame(first, s.server.connection());
			assertEquals("SERVICECLIENT", s.server.connection().clientType);
		}
	}
}
