/*
 * Checks how a logged-in StandIn session answers CAD requests: each link query has no result, an
 * STL import returns parts, diagonal, output, warnings and log, bad imports return named errors,
 * and cancelling a running import ends the importer process. Each test gets cs.root at stubs/root
 * and a temporary folder inside its own folder.
 */
package com.zentaria.client.communicationutil;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.client.interfaces.OverridableAction;
import com.zentaria.client.interfaces.StandIn;
import com.zentaria.communication.CommandInput;
import com.zentaria.communication.ndata.*;
import com.zentaria.stubs.ReceivedCommand;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CadOperationsTest {

	/**
	 * Two ASCII STL solids, the first named cube and the second unnamed; the vertices span 2 in x,
	 * y and z, so the diagonal is sqrt(12), about 3.4641.
	 */
	static final String PARTS = "solid cube\n facet normal 0 0 1\n  outer loop\n   vertex 0 0 0\n   vertex 1 0 0\n   vertex 1 2 2\n"
			+ "  endloop\n endfacet\nendsolid cube\nsolid\n facet normal 0 0 1\n  outer loop\n   vertex -1 0 0\n   vertex 0 1 0\n"
			+ "   vertex 0 0 1\n  endloop\n endfacet\nendsolid\n";

	@TempDir
	Path dir;

	@BeforeEach
	void installRoot() {
		// Runs before each test, so the cancel test resets cs.root afterwards.
		System.setProperty("cs.root", Path.of("stubs/root").toAbsolutePath().toString());
		System.setProperty("cs.tmpdir", dir.resolve("tmp").toString());
	}

	/**
	 * Parameters follow as name and value pairs; modelSearchDir is the models folder, where a
	 * missing clientPath may be found by name.
	 */
	ReceivedCommand importFile(StandIn s, Path file, String cadType) throws Exception {
		return s.ask(new NCadRunExternalImport(), "EXTERNAL_CAD_IMPORT", "clientPath", file.toString(), "cadType", cadType,
				"modelSearchDir", dir.resolve("models").toString(), "outputFileExtension", ".stl", "cadProp", new String[] { "heal=on" });
	}

	@Test
	void linkQueriesAreAnsweredWithTheirOperation() throws Exception {
		Object[][] queries = { { new NExportFromCad(), "EXPORT_FROM_CAD" }, { new NQueryCadFeatureVersion(), "QUERY_CAD_FEATURE_VERSION" },
				{ new NQueryCadFeatureType(), "QUERY_CAD_FEATURE_TYPE" }, { new NGetConfigurationProperties(), "GET_CAD_CONFIGURATION_PROPERTIES" },
				{ new NSelectDocument(), "SELECT_CAD_DOCUMENT" }, { new NGetActiveDocument(), "GET_CAD_ACTIVE_DOCUMENT" },
				{ new NGetCadParamInfo(), "GET_CAD_PARAM_INFO" }, { new NGetCadGeomUnits(), "GET_CAD_GEOM_UNITS" },
				{ new NCadTestFunction(), "CAD_TEST_FUNCTION" }, { new NUsesCadIdsFile(), "USES_CAD_IDS_FILE" },
				{ new NCadTerminate(), "CAD_TERMINATE" }, { new NCadGetDynamicOps(), "GET_DYNAMIC_OPS" } };
		try (StandIn s = new StandIn(dir).loggedIn()) {
			for (Object[] query : queries) {
				assertEquals("false", s.ask(query[0], (String) query[1]).get("HasResult"), (String) query[1]);
			}
		}
	}

	@Test
	void anImportReturnsTheComputedPartsDiagonalAndOutput() throws Exception {
		Path input = Files.writeString(Files.createDirectories(dir.resolve("models")).resolve("part.stl"), PARTS);
		try (StandIn s = new StandIn(dir).loggedIn()) {
			// This path does not exist; success relies on part.stl under the models folder.
			ReceivedCommand answer = importFile(s, dir.resolve("elsewhere/part.stl"), "STL");
			assertEquals("true", answer.get("HasResult"));
			String[][] result = CommandInput.toTable(answer.parameters.get("Result"));
			// Result rows: part count, diagonal, output file, warnings, log file.
			assertEquals(List.of("2", "3.4641"), List.of(result[0][0], result[1][0]));
			assertEquals(PARTS, Files.readString(Path.of(result[2][0])));
			assertEquals(List.of("Warning: unnamed solid in part.stl"), List.of(result[3]));
			assertTrue(Files.readString(Path.of(result[4][0])).endsWith("Translation Result : Success\n"));
			assertEquals(PARTS, Files.readString(input));
		}
	}

	@Test
	void missingUnsupportedAndUnreadableImportsReportTheirErrors() throws Exception {
		// An 84-byte file of zeros, rejected as an STL version and unreadable as STEP.
		Path binary = Files.write(dir.resolve("binary.stl"), new byte[84]);
		try (StandIn s = new StandIn(dir).loggedIn()) {
			ReceivedCommand missing = importFile(s, dir.resolve("none.stl"), "STL");
			assertEquals("File not found", missing.get("Error"));
			// ErrorParamPairs is JSON pairs naming the missing file and the attempt's log file.
			assertTrue(missing.get("ErrorParamPairs").matches("\\[\\[\"Filename\",\".*none.stl\"\\],\\[\"TranslationLogFile\",\".*\\.log\"\\]\\]"),
					missing.get("ErrorParamPairs"));
			assertEquals("File version is not supported", importFile(s, binary, "STL").get("Error"));
			ReceivedCommand unreadable = importFile(s, binary, "STEP");
			assertEquals("Failed to import file", unreadable.get("Error"));
			assertTrue(unreadable.get("ErrorParamPairs").startsWith("[[\"Detail\",\"Reader STEP is not available\"],"));
		}
	}

	@Test
	void cancellingThroughTheOverriderKillsTheRunningImporter() throws Exception {
		Path pid = dir.resolve("root/pid");
		// The script records its process id and replaces itself with sleep through exec, so that
		// id is the process the cancel must end.
		Path importer = Files.writeString(Files.createDirectories(dir.resolve("root/bin")).resolve("csimport"),
				"#!/bin/sh\necho $$ > " + pid + "\nexec sleep 30\n");
		importer.toFile().setExecutable(true);
		// Set after installRoot so the import runs this script.
		System.setProperty("cs.root", dir.resolve("root").toString());
		BlockingQueue<OverridableAction.Overrider> overriders = new LinkedBlockingQueue<>();
		// Keeps each non-null overrider the session hands out for cancelling.
		try (StandIn s = new StandIn(dir, overrider -> {
			if (overrider != null) {
				overriders.add(overrider);
			}
		}).loggedIn()) {
			Path input = Files.writeString(dir.resolve("part.stl"), PARTS);
			// Runs on another thread because ask waits for the answer, which comes only after the
			// cancel; a Supplier cannot throw checked exceptions.
			CompletableFuture<ReceivedCommand> answer = CompletableFuture.supplyAsync(() -> {
				try {
					return importFile(s, input, "STL");
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			OverridableAction.Overrider overrider = overriders.poll(20, SECONDS);
			// Waits up to 200 times 100 ms for the id; File.length is 0 while the file is missing
			// or empty, so the cancel follows the importer's start.
			for (int i = 0; i < 200 && pid.toFile().length() == 0; i++) {
				Thread.sleep(100);
			}
			overrider.runOverride();
			assertEquals("<CANCEL>", answer.get(20, SECONDS).get("Error"));
			ProcessHandle process = ProcessHandle.of(Long.parseLong(Files.readString(pid).trim())).orElse(null);
			// An empty handle means the process is gone; otherwise it must exit within 5 seconds.
			assertTrue(process == null || process.onExit().get(5, SECONDS) != null);
		}
	}
}
