/*
 * Runs two scenarios against a logged-in StandIn that try-with-resources closes. In the first, a
 * database request is answered with progress and then a status on the dbnonblocking channel, both
 * carrying its requestID. In the second, system properties, preference changes and whole
 * preference sets pushed by the server are applied to System properties, the PreferenceStore and
 * the prefs file, and PreferencesCommand migrates an older version line.
 */
package com.zentaria.client.interfaces;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.client.communicationutil.PreferenceStore;
import com.zentaria.communication.CommandAnswer;
import com.zentaria.communication.ndata.NDatabaseRequest;
import com.zentaria.stubs.ReceivedCommand;
import com.zentaria.systemutils.JsonMapParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseAndSettingsTest {

	@TempDir
	Path dir;

	@Test
	void databaseRequestsAreAnsweredByThePluginWithItsProgress() throws Exception {
		try (StandIn s = new StandIn(dir).loggedIn()) {
			// The put request is answered first with PROGRESS, whose JSON reports done 1.0. The
			// REQUEST_STATUS with the stored key and value follows separately.
			ReceivedCommand progress = s.ask(new NDatabaseRequest(), "PROGRESS", "requestID", "r1",
					"jsonData", "{\"operation\":\"put\",\"key\":\"beam\",\"value\":\"v1\"}");
			assertEquals(List.of("r1", "dbnonblocking"), List.of(progress.get("requestID"), progress.channel));
			assertEquals(Map.of("operation", "put", "done", "1.0"), JsonMapParser.parse(progress.get("jsonProgress")));
			ReceivedCommand status = s.logic.await("REQUEST_STATUS");
			assertEquals(List.of("r1", "dbnonblocking"), List.of(status.get("requestID"), status.channel));
			assertEquals(Map.of("key", "beam", "value", "v1"), JsonMapParser.parse(status.get("jsonAnswer")));

			// A get without a key is answered straight away with REQUEST_STATUS, whose Error
			// quotes the request JSON.
			status = s.ask(new NDatabaseRequest(), "REQUEST_STATUS", "requestID", "r3", "jsonData", "{\"operation\":\"get\"}");
			assertEquals(List.of("r3", "The request names no key: {\"operation\":\"get\"}"), List.of(status.get("requestID"), status.get("Error")));
		}
	}

	@Test
	void systemPropertiesPreferenceChangesAndPreferencesFromTheServerAreApplied() throws Exception {
		Path settings = Files.createDirectories(dir.resolve("settings"));
		System.setProperty("cs.prefsdir", settings.toString());
		try (StandIn s = new StandIn(dir).loggedIn()) {
			CommandAnswer pushed = new CommandAnswer();
			pushed.systemProperties = new CommandAnswer.SystemProperties();
			// Names and values alternate in one flat array.
			pushed.systemProperties.nameValuePairs = new String[] { "cs.pushed.a", "1", "cs.pushed.b", "two" };
			pushed.preferenceChange = new CommandAnswer.PreferenceChange();
			pushed.preferenceChange.props = new String[] { "graphics.antialias", "recent.files" };
			pushed.preferenceChange.values = new String[] { "off", "a.mph, b.mph" };
			s.server.push(pushed);
			// Pushed changes are applied in the background, so the test waits for the last pair,
			// b, and then checks a directly.
			WebSocketSessionTest.waitUntil(() -> "two".equals(System.getProperty("cs.pushed.b")));
			assertEquals("1", System.getProperty("cs.pushed.a"));
			PreferenceStore store = PreferenceStore.getInstance();
			// getStringArray throws until the preference exists, which here counts as "not yet".
			WebSocketSessionTest.waitUntil(() -> {
				try {
					return store.getStringArray("recent.files").length == 2;
				} catch (RuntimeException notYet) {
					return false;
				}
			});
			assertFalse(store.getBoolean("graphics.antialias"));
			// "a.mph, b.mph" is split at the comma, and the space after it does not show in the
			// second entry.
			assertArrayEquals(new String[] { "a.mph", "b.mph" }, store.getStringArray("recent.files"));

			Path prefs = Files.write(settings.resolve("zentaria.prefs"), List.of("version=0.9", "graphics.antialias=on"));
			// The 0.9 prefs file is rewritten with version 1.0.0, its other lines are kept, and a
			// zentaria.prefs.migrated file is left beside it.
			s.client.runAndWait(new PreferencesCommand());
			assertEquals(List.of("version=1.0.0", "graphics.antialias=on"), Files.readAllLines(prefs));
			assertTrue(Files.exists(settings.resolve("zentaria.prefs.migrated")));

			// The marker is deleted first, so its absence later shows that a pushed preference set
			// does not create it.
			Files.delete(settings.resolve("zentaria.prefs.migrated"));
			CommandAnswer preferences = new CommandAnswer();
			preferences.preferences = new CommandAnswer.Preferences();
			preferences.preferences.prefs = new String[] { "version=1.0.0", "graphics.antialias=off" };
			s.server.push(preferences);
			WebSocketSessionTest.waitUntil(() -> {
				try {
					return Files.readAllLines(prefs).contains("graphics.antialias=off");
				} catch (java.io.IOException e) {
					return false;
				}
			});
			assertFalse(Files.exists(settings.resolve("zentaria.prefs.migrated")));
		}
	}
}
