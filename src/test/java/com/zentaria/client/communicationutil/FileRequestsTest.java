/*
 * Runs the client's file-request handlers end to end. Each test sends an N* request through a
 * logged-in StandIn with ask and reads the named answer parameters. Block transfers and long
 * operations also wait for the matching follow-up answer with awaitDone. connect points
 * cs.prefsdir and cs.tmpdir at a fresh temporary directory and seeds client/a.txt with three
 * bytes, which many tests reuse as a known existing file. Files on the server side are read and
 * written under dir/server, and close shuts the StandIn after every test.
 */
package com.zentaria.client.communicationutil;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.client.interfaces.StandIn;
import com.zentaria.communication.CommandInput;
import com.zentaria.communication.ndata.*;
import com.zentaria.stubs.ReceivedCommand;
import com.zentaria.util.classes.EquationImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class FileRequestsTest {

	/**
	 * JUnit creates a new directory for each test. It holds the settings, tmp, client and server
	 * subtrees that the assertions compare against.
	 */
	@TempDir
	Path dir;
	Path client;
	StandIn s;

	@BeforeEach
	void connect() throws Exception {
		// These properties are set before the StandIn is created; the settings, databases and
		// temporary-directory answers are later checked against these exact paths.
		System.setProperty("cs.prefsdir", dir.resolve("settings").toString());
		System.setProperty("cs.tmpdir", dir.resolve("tmp").toString());
		client = Files.createDirectories(dir.resolve("client"));
		// The three bytes of "abc" are what GET_FILE_INFO reports as Size 3 and what COPY_FILE is
		// expected to copy.
		Files.writeString(client.resolve("a.txt"), "abc");
		s = new StandIn(dir).loggedIn();
	}

	@AfterEach
	void close() throws Exception {
		s.close();
	}

	/**
	 * Builds the string for a name inside the client directory, used as the clientPath of most
	 * requests.
	 */
	String path(String name) {
		return client.resolve(name).toString();
	}

	/**
	 * Turns a multi-valued answer parameter into a List so assertEquals compares contents. List.of
	 * throws on a null array, so a missing parameter fails with an exception rather than an
	 * assertion.
	 */
	static List<String> values(ReceivedCommand answer, String name) {
		return List.of(answer.parameters.get(name));
	}

	@Test
	void fileQueriesAnswerWithTheClientsFiles() throws Exception {
		// The empty sub/m.mph gives HAS_CHILD_OF_TYPE a match one level down. link.url uses the
		// Internet-shortcut layout that GET_FILE_INTERNET_URL reads.
		Files.createDirectories(client.resolve("sub"));
		Files.write(client.resolve("sub/m.mph"), new byte[0]);
		Files.writeString(client.resolve("link.url"), "[InternetShortcut]\nURL=http://example.com/x\n");

		// clientPath points at a directory that does not exist, yet the answer is true because the
		// file name a.txt exists in modelDir.
		assertEquals("true", s.ask(new NCheckExistingFile(), "CHECK_EXISTING_FILE", "clientPath", "/elsewhere/a.txt",
				"modelDir", client.toString()).get("FileExists"));
		assertEquals("false", s.ask(new NCheckExistingFile(), "CHECK_EXISTING_FILE", "clientPath", path("none.txt")).get("FileExists"));
		// searchPath is split on the platform path separator. The first entry does not contain
		// a.txt and the second is the client directory, so FullPath is client/a.txt.
		assertEquals(path("a.txt"), s.ask(new NResolveExternalFile(), "RESOLVE_EXTERNAL_FILE", "clientPath", "/elsewhere/a.txt",
				"searchPath", "/nothing" + File.pathSeparator + client).get("FullPath"));
		assertEquals("false", s.ask(new NCheckIsRemoteClientPath(), "CHECK_IS_REMOTE_CLIENT_PATH", "clientPath", path("a.txt"))
				.get("IsRemoteClientPath"));
		assertEquals("true", s.ask(new NCheckIsValidClientPath(), "CHECK_IS_VALID_CLIENT_PATH", "clientPath", path("a.txt"))
				.get("IsValidClientPath"));
		// A write is reported as possible even though the parent directory "new" does not exist
		// yet.
		assertEquals("true", s.ask(new NCheckCanWriteFile(), "CHECK_CAN_WRITE", "clientPath", path("new/b.txt")).get("FileCanWrite"));

		// clientPath and childPath are combined. The answer gives the extension with its dot, the
		// size in bytes and the parent's bare name.
		ReceivedCommand info = s.ask(new NGetFileInfo(), "GET_FILE_INFO", "clientPath", client.toString(), "childPath", "a.txt");
		assertEquals(List.of("a.txt", "true", ".txt", "3", "false", "client"),
				List.of(info.get("Name"), info.get("Exists"), info.get("Extension"), info.get("Size"), info.get("IsDirectory"), info.get("ParentName")));
		assertEquals(String.valueOf(new File(path("a.txt")).lastModified()), info.get("LastModified"));
		// Empty paths give empty Name and AbsolutePath and Exists false rather than an Error.
		info = s.ask(new NGetFileInfo(), "GET_FILE_INFO", "clientPath", "", "childPath", "");
		assertEquals(List.of("", "false", ""), List.of(info.get("Name"), info.get("Exists"), info.get("AbsolutePath")));

		assertEquals(path("a.txt"), s.ask(new NGetUriInfo(), "GET_URI_INFO", "clientUri", client.resolve("a.txt").toUri().toString()).get("Path"));
		assertEquals("http://example.com/x", s.ask(new NGetFileInternetUrl(), "GET_FILE_INTERNET_URL", "clientPath", path("link.url")).get("URL"));
		assertEquals("true", s.ask(new NHasChildOfType(), "HAS_CHILD_OF_TYPE", "clientPath", client.toString(),
				"extensions", new String[] { "mph" }).get("HasChildOfType"));
		assertEquals("true", s.ask(new NHasExcel(), "HAS_EXCEL").get("HasExcel"));
		assertEquals(System.getProperty("user.home"), s.ask(new NGetClientUserHomeDirectory(), "GET_CLIENT_USER_HOME").get("ClientUserHomeDirectory"));
		assertEquals(dir.resolve("settings").toString(), s.ask(new NGetClientSettingsDirectory(), "GET_CLIENT_SETTINGS_DIR").get("ClientSettingsDirectory"));
		assertEquals(dir.resolve("settings/databases").toString(), s.ask(new NGetClientDefaultLocalDatabasesDirectory(),
				"GET_CLIENT_DATABASES_DIR").get("ClientDatabasesDirectory"));
		// With listFiles true, only the two regular files are listed, in this order; the directory
		// sub is left out.
		assertEquals(List.of("a.txt", "link.url"), values(s.ask(new NListChildren(), "LIST_CHILDREN", "clientPath", client.toString(),
				"listFiles", true), "Children"));
		// Subdirectories come back relative to clientPath with a leading slash.
		assertEquals(List.of("/sub"), values(s.ask(new NListSubdirectories(), "LIST_SUBDIRECTORIES", "clientPath", client.toString(),
				"levels", -1), "Subdirectories"));
	}

	@Test
	void filesTravelBetweenClientAndServerInBlocks() throws Exception {
		// The fixed seed 2 makes the content repeatable. At 1,500,000 bytes the upload needs two
		// blocks: a first block of 1,000,000 and a remainder of 500,000.
		byte[] big = new byte[1500000];
		new Random(2).nextBytes(big);
		Files.write(client.resolve("big.bin"), big);
		// The same argument array is sent twice so the second request describes an identical file
		// and size.
		Object[] upload = { "clientPath", path("big.bin"), "serverPath", "up/big.bin", "size", (long) big.length };
		ReceivedCommand first = s.ask(new NGetExistingFile(), "GET_EXISTING_FILE", upload);
		assertEquals(1000000, first.attachments.get("Data").length);
		// The server file is complete only after the done answer, so the byte comparison has to
		// follow awaitDone.
		assertNotNull(s.awaitDone("GET_EXISTING_FILE"));
		assertArrayEquals(big, Files.readAllBytes(dir.resolve("server/up/big.bin")));
		// The server already holds a file of the stated size at up/big.bin, so the answer sets
		// UseExisting and FileExists.
		ReceivedCommand again = s.ask(new NGetExistingFile(), "GET_EXISTING_FILE", upload);
		assertEquals(List.of("true", "true"), List.of(again.get("UseExisting"), again.get("FileExists")));

		// With a serverPath that climbs out of the server root, the first block is still attached,
		// but no GET_EXISTING_FILE follow-up arrives within the 500 ms poll.
		assertNotNull(s.ask(new NGetExistingFile(), "GET_EXISTING_FILE", "clientPath", path("big.bin"), "serverPath", "../escape.bin")
				.attachments.get("Data"));
		assertNull(s.logic.poll("GET_EXISTING_FILE", 500));
		assertNotNull(s.ask(new NGetExistingFile(), "GET_EXISTING_FILE", "clientPath", path("none.bin"), "serverPath", "x").get("Error"));

		Files.createDirectories(dir.resolve("server/down"));
		Files.write(dir.resolve("server/down/one.bin"), big);
		Files.writeString(dir.resolve("server/down/two.txt"), "second");
		String[] targets = { path("one.bin"), path("two.txt") };
		// clientPaths and serverPaths are paired by index: down/one.bin goes to one.bin and
		// down/two.txt goes to two.txt.
		s.ask(new NSaveFiles(), "SAVE_FILES", "clientPaths", targets, "serverPaths", new String[] { "down/one.bin", "down/two.txt" });
		// The done answer lists the written client paths in request order.
		assertEquals(List.of(targets), values(s.awaitDone("SAVE_FILES"), "ClientPaths"));
		assertArrayEquals(big, Files.readAllBytes(client.resolve("one.bin")));
		// With append true the server text is added to the existing "second", giving
		// "secondsecond".
		s.ask(new NSaveFiles(), "SAVE_FILES", "clientPaths", new String[] { targets[1] }, "serverPaths", new String[] { "down/two.txt" },
				"append", true);
		s.awaitDone("SAVE_FILES");
		assertEquals("secondsecond", Files.readString(client.resolve("two.txt")));
	}

	@Test
	void appendsLinesWithAndWithoutEncoding() throws Exception {
		String log = path("logs/run.log");
		// The logs directory does not exist yet. With no encoding given, each line is written
		// followed by "\n", and the expected bytes treat these lines as ASCII.
		assertNull(s.ask(new NAppendFile(), "APPEND_FILE", "clientPath", log, "newLines", new String[] { "a", "b" }).get("Error"));
		// The second call appends and encodes its line and newline as UTF-16BE, so the file holds
		// two encodings one after the other.
		s.ask(new NAppendFile(), "APPEND_FILE", "clientPath", log, "newLines", new String[] { "\u00fc" }, "append", true, "encoding", "UTF-16BE");
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.write("a\nb\n".getBytes(StandardCharsets.US_ASCII));
		expected.write("\u00fc\n".getBytes(StandardCharsets.UTF_16BE));
		assertArrayEquals(expected.toByteArray(), Files.readAllBytes(Path.of(log)));
		// An empty line array with an unknown encoding name still answers with the ClientPath.
		assertEquals(log, s.ask(new NAppendFile(), "APPEND_FILE", "clientPath", log, "newLines", new String[0], "encoding", "no-such")
				.get("ClientPath"));
	}

	@Test
	void extractsAndSendsArchiveEntries() throws Exception {
		// try-with-resources closes the ZipOutputStream, which writes the archive's central
		// directory; without it the archive could not be read back.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(client.resolve("models.zip")))) {
			zip.putNextEntry(new ZipEntry("docs/readme.txt"));
			zip.write("hello".getBytes(StandardCharsets.UTF_8));
		}
		ReceivedCommand extracted = s.ask(new NExtractArchiveEntry(), "EXTRACT_ARCHIVE_ENTRY", "clientPath", path("models.zip"),
				"entryPath", "docs/readme.txt", "clientOutDir", path("out"));
		assertEquals("true", extracted.get("ArchiveExists"));
		assertEquals("hello", Files.readString(Path.of(extracted.get("ExtractedResourcePath"))));
		// a.txt is not an archive, so the ExtractedResourcePath is empty, yet Done is still
		// "true".
		extracted = s.ask(new NExtractArchiveEntry(), "EXTRACT_ARCHIVE_ENTRY", "clientPath", path("a.txt"), "entryPath", "x",
				"clientOutDir", path("out"));
		assertEquals(List.of("", "true"), List.of(extracted.get("ExtractedResourcePath"), extracted.get("Done")));

		// The entry's bytes are sent to the server path, and the Success flag arrives only on the
		// done answer.
		s.ask(new NGetArchiveEntry(), "GET_ARCHIVE_ENTRY", "clientPath", path("models.zip"), "entryPath", "docs/readme.txt",
				"serverPath", "entries/readme.txt");
		assertEquals("true", s.awaitDone("GET_ARCHIVE_ENTRY").get("Success"));
		assertEquals("hello", Files.readString(dir.resolve("server/entries/readme.txt")));
		// For a missing archive, the immediate answer already carries both flags as false.
		ReceivedCommand missing = s.ask(new NGetArchiveEntry(), "GET_ARCHIVE_ENTRY", "clientPath", path("none.zip"), "entryPath", "x");
		assertEquals(List.of("false", "false"), List.of(missing.get("ArchiveExists"), missing.get("Success")));
	}

	@Test
	void readsTheModelLibraryTree() throws Exception {
		// lib points at the deepest folder, lib/fluid/deep. Models sit at depths 0, 1 and 2, each
		// 3 bytes long; lib/empty has no children.
		Path lib = Files.createDirectories(client.resolve("lib/fluid/deep"));
		Files.createDirectories(client.resolve("lib/empty"));
		for (String model : new String[] { "lib/a.mph", "lib/fluid/b.mph", "lib/fluid/deep/c.mph" }) {
			Files.write(client.resolve(model), new byte[3]);
		}
		String root = path("lib");
		assertEquals("true", s.ask(new NHasModelLibraryChildren(), "HAS_MODEL_LIBRARY_CHILDREN", "clientPath", path("lib/fluid"),
				"libraryName", "demo").get("HasChildren"));
		assertEquals("false", s.ask(new NHasModelLibraryChildren(), "HAS_MODEL_LIBRARY_CHILDREN", "clientPath", path("lib/empty"),
				"libraryName", "demo").get("HasChildren"));
		Object[] catalog = { "clientPath", root, "libraryName", "demo" };
		// CommandInput.toTable turns the flat catalog parameter into rows. Column 0 holds the path
		// relative to the root, column 1 the name without its extension and column 2 the size.
		String[][] rows = CommandInput.toTable(s.ask(new NGetModelLibraryInfo(), "GET_MODEL_LIBRARY_INFO", catalog).parameters.get("CatalogContentsInfo"));
		assertEquals(List.of("a.mph", "fluid/b.mph", "fluid/deep/c.mph"), List.of(rows[0][0], rows[1][0], rows[2][0]));
		assertEquals(List.of("b", "3"), List.of(rows[1][1], rows[1][2]));
		Files.write(client.resolve("lib/a.mph"), new byte[5]);
		rows = CommandInput.toTable(s.ask(new NGetModelLibraryInfo(), "GET_MODEL_LIBRARY_INFO", catalog).parameters.get("CatalogContentsInfo"));
		// a.mph now has 5 bytes, but the answer still reports 3, so the catalog for library "demo"
		// is kept between requests.
		assertEquals("3", rows[0][2]);
		// After NClearLibraryData for "demo", the next catalog request reports the new size 5.
		s.ask(new NClearLibraryData(), "CLEAR_MODEL_FILTERS", "libraryName", "demo");
		rows = CommandInput.toTable(s.ask(new NGetModelLibraryInfo(), "GET_MODEL_LIBRARY_INFO", catalog).parameters.get("CatalogContentsInfo"));
		assertEquals("5", rows[0][2]);

		// d.mph goes into lib/fluid/deep, and reindex true counts it, giving 4 entries.
		Files.write(lib.resolve("d.mph"), new byte[0]);
		assertEquals(4, values(s.ask(new NGetModelIndex(), "GET_MODEL_INDEX", "clientPath", root, "reindex", true), "ModelIndex").size());
		Files.delete(lib.resolve("d.mph"));
		// Without reindex, the deleted d.mph is still counted, so the earlier index is returned.
		assertEquals(4, values(s.ask(new NGetModelIndex(), "GET_MODEL_INDEX", "clientPath", root), "ModelIndex").size());
		assertEquals(List.of("/fluid"), values(s.ask(new NListSubdirectories(), "LIST_SUBDIRECTORIES", "clientPath", root, "levels", 1,
				"libraryName", "demo"), "Subdirectories"));
		// With levels 1 and an .mph filter, the result includes both /fluid and /fluid/deep.
		assertEquals(List.of("/fluid", "/fluid/deep"), values(s.ask(new NListSubdirectories(), "LIST_SUBDIRECTORIES", "clientPath", root,
				"levels", 1, "extensions", new String[] { ".mph" }), "Subdirectories"));
	}

	@Test
	void writesAndReadsExcelThroughPoi() throws Exception {
		Files.createDirectories(dir.resolve("server/excel"));
		// The CSV text has a quoted field containing a newline and another containing a comma. Its
		// two rows of three values fill the range B2:D3.
		Files.writeString(dir.resolve("server/excel/data.txt"), "1,2,3\n\"a\nb\",\"b,c\",4.5\n");
		s.ask(new NWriteExcelFile(), "WRITE_EXCEL_FILE", "clientPath", path("book.xlsx"), "serverPath", "excel/data.txt",
				"sheet", "Results", "range", "B2:D3", "overwrite", true);
		assertNull(s.awaitDone("WRITE_EXCEL_FILE").get("Error"));
		// NReadExcelFile is sent with type GET_EXISTING_FILE, so the wait below names that type.
		// The text written back must match the input exactly, quoting included.
		s.ask(new NReadExcelFile(), "GET_EXISTING_FILE", "clientPath", path("book.xlsx"), "serverPath", "excel/back.txt",
				"sheet", "Results", "range", "B2:D3");
		s.awaitDone("GET_EXISTING_FILE");
		assertEquals("1,2,3\n\"a\nb\",\"b,c\",4.5\n", Files.readString(dir.resolve("server/excel/back.txt")));
	}

	@Test
	void createsAndRemovesTempFilesAndFolders() throws Exception {
		// ext and named are paired by index. The named .txt entry is created as a file, while the
		// unnamed .bin entry only gets a path. Both lie under tmp/model_m1.
		List<String> paths = values(s.ask(new NCreateTempFile(), "CREATE_TEMPORARY_FILE", "modelTag", "m1",
				"ext", new String[] { ".txt", ".bin" }, "named", new boolean[] { true, false }), "ClientPaths");
		Path model = dir.resolve("tmp/model_m1");
		assertTrue(Files.isRegularFile(Path.of(paths.get(0))) && paths.get(0).startsWith(model + "/") && paths.get(0).endsWith(".txt"));
		assertTrue(!Files.exists(Path.of(paths.get(1))) && paths.get(1).startsWith(model + "/") && paths.get(1).endsWith(".bin"));
		// Without random, the answer is the cs.tmpdir directory itself. With random true, a new
		// folder is created directly inside it.
		assertEquals(dir.resolve("tmp").toString(), s.ask(new NGetTempDir(), "GET_TEMPORARY_DIRECTORY").get("ClientPath"));
		Path random = Path.of(s.ask(new NGetTempDir(), "GET_TEMPORARY_DIRECTORY", "random", true).get("ClientPath"));
		assertTrue(Files.isDirectory(random) && random.getParent().equals(dir.resolve("tmp")));

		// Retagging moves the model_m1 folder to model_m2 and keeps the file names.
		s.ask(new NRetagTempDir(), "RETAG_TEMP_DIR", "oldTag", "m1", "newTag", "m2");
		assertTrue(Files.isRegularFile(dir.resolve("tmp/model_m2").resolve(Path.of(paths.get(0)).getFileName())));
		assertEquals("true", s.ask(new NRemoveTempDir(), "REMOVE_DIRECTORY", "modelTag", "m2").get("Deleted"));
		assertFalse(Files.exists(dir.resolve("tmp/model_m2")));
	}

	@Test
	void createsCopiesStampsAndRemovesFiles() throws Exception {
		// Creates the missing parents, so made and made/deep both exist afterwards.
		assertEquals("true", s.ask(new NCreateDirectory(), "CREATE_DIRECTORY", "clientPath", path("made/deep")).get("Exists"));
		String copy = path("made/deep/b.txt");
		assertNull(s.ask(new NCopyFile(), "COPY_FILE", "fromPath", path("a.txt"), "toPath", copy).get("Error"));
		assertEquals("abc", Files.readString(Path.of(copy)));
		assertNotNull(s.ask(new NCopyFile(), "COPY_FILE", "fromPath", path("none.txt"), "toPath", path("c.txt")).get("Error"));
		// Paths and times are paired by index, and each time is a decimal string of milliseconds,
		// read back here through File.lastModified.
		s.ask(new NSetLastModifiedTime(), "SET_LAST_MODIFIED_TIME", "clientPaths", new String[] { copy },
				"lastModifiedTimes", new String[] { "1000000000000" });
		assertEquals(1000000000000L, new File(copy).lastModified());
		assertEquals("true", s.ask(new NRemoveFile(), "REMOVE_FILE", "clientPath", copy).get("Deleted"));
		// The file is already gone, so a second removal reports "false".
		assertEquals("false", s.ask(new NRemoveFile(), "REMOVE_FILE", "clientPath", copy).get("Deleted"));
		// made still contains the empty deep folder, so this checks that a non-empty directory is
		// removed.
		assertEquals("true", s.ask(new NRemoveDirectory(), "REMOVE_DIRECTORY", "clientPath", path("made")).get("Deleted"));
		assertFalse(Files.exists(client.resolve("made")));
	}

	/**
	 * Each lock operation is sent with its enum name as the command type, and the answer is read
	 * under the given parameter name.
	 */
	String lock(NFileLock.OperationType operation, String answer) throws Exception {
		return s.ask(new NFileLock(), operation.name(), "clientPath", path("a.txt"), "operationType", operation).get(answer);
	}

	@Test
	void locksModelFilesForOneUser() throws Exception {
		// The lock is taken for the current user.name, so its owner check is made against that
		// value.
		assertEquals("true", lock(NFileLock.OperationType.ACQUIRE_LOCK, "AcquireLock"));
		assertEquals(System.getProperty("user.name"), lock(NFileLock.OperationType.GET_LOCKING_USER, "LockingUser"));
		assertEquals("USER", lock(NFileLock.OperationType.GET_LOCK_TYPE, "LockType"));
		assertTrue(Long.parseLong(lock(NFileLock.OperationType.GET_LOCKING_TIME, "LockingTime")) > 0);
		// For the lock's own user, the file does not count as locked.
		assertEquals("false", lock(NFileLock.OperationType.IS_FILE_LOCKED_OR_READ_ONLY, "IsLocked"));
		String user = System.getProperty("user.name");
		// Changing user.name makes the existing lock belong to someone else: acquiring fails, the
		// file reads as locked and releasing is refused. finally restores the name for the rest of
		// the test.
		System.setProperty("user.name", "bob");
		try {
			assertEquals("false", lock(NFileLock.OperationType.ACQUIRE_LOCK, "AcquireLock"));
			assertEquals("true", lock(NFileLock.OperationType.IS_FILE_LOCKED_OR_READ_ONLY, "IsLocked"));
			assertEquals("false", lock(NFileLock.OperationType.RELEASE_LOCK, "ReleaseLock"));
		} finally {
			System.setProperty("user.name", user);
		}
		assertEquals("true", lock(NFileLock.OperationType.RELEASE_LOCK, "ReleaseLock"));
		assertEquals("NONE", lock(NFileLock.OperationType.GET_LOCK_TYPE, "LockType"));
		// A read-only file is also refused a lock until the read-only mark is removed.
		lock(NFileLock.OperationType.ADD_READ_ONLY, "Done");
		assertEquals("true", lock(NFileLock.OperationType.IS_READ_ONLY, "IsReadOnly"));
		assertEquals("false", lock(NFileLock.OperationType.ACQUIRE_LOCK, "AcquireLock"));
		lock(NFileLock.OperationType.REMOVE_READ_ONLY, "Done");
		assertEquals("false", lock(NFileLock.OperationType.IS_READ_ONLY, "IsReadOnly"));
	}

	@Test
	void opensDocumentsPlaysSoundsAndStartsSessions() throws Exception {
		// STUBS_LOG names the file where launched commands are recorded. It is deleted first so
		// only this test's three launches are counted.
		System.setProperty("cs.root", Path.of("stubs/root").toAbsolutePath().toString());
		Path stubsLog = Path.of(System.getenv("STUBS_LOG"));
		Files.deleteIfExists(stubsLog);
		assertNull(s.ask(new NOpenDocument(), "OPEN_DOCUMENT", "clientPath", path("a.txt")).get("Error"));
		assertNull(s.ask(new NShowInSystemExplorer(), "OPEN_FILE_BROWSER", "clientPath", path("a.txt")).get("Error"));
		// For a missing document, the Error parameter is the path itself.
		assertEquals(path("none.txt"), s.ask(new NOpenDocument(), "OPEN_DOCUMENT", "clientPath", path("none.txt")).get("Error"));
		assertNull(s.ask(new NOpenNewMphSession(), "OPEN_MPH_SESSION", "clientPath", path("a.mph")).get("Error"));
		// 8000 Hz, 16-bit, mono, signed, little-endian: 800 frames of 2 bytes use the 1600 zero
		// bytes, giving a 0.1 s silent WAVE file.
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[1600]), format, 800), AudioFileFormat.Type.WAVE,
				client.resolve("beep.wav").toFile());
		assertNull(s.ask(new NPlaySound(), "PLAY_SOUND", "clientPath", path("beep.wav")).get("Error"));
		assertNotNull(s.ask(new NPlaySound(), "PLAY_SOUND", "clientPath", path("a.txt")).get("Error"));
		// In order: opening a.txt, showing its folder (the client directory), then starting a
		// session on a.mph.
		List<String> expected = List.of("xdg-open " + path("a.txt"), "xdg-open " + client, "zentaria " + path("a.mph"));
		// Polls for up to 100 × 100 ms, about 10 s, until the log has exactly three lines.
		for (int i = 0; i < 100 && !(Files.exists(stubsLog) && Files.readAllLines(stubsLog).size() == 3); i++) {
			Thread.sleep(100);
		}
		assertEquals(expected, Files.readAllLines(stubsLog));
	}

	@Test
	void downloadsAStringFromAUrl() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when the URL is built.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			// The body is sent as UTF-8 with its byte length, not its character count, so the
			// expected string only comes back if the client decodes UTF-8.
			byte[] body = "m\u00fcnchen".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		try {
			assertEquals("m\u00fcnchen", s.ask(new NDownloadStringFromUrl(), "DOWNLOAD_STRING_FROM_URL", "url",
					"http://127.0.0.1:" + http.getAddress().getPort() + "/data", "connectionTimeOut", 5000).get("Data"));
		} finally {
			http.stop(0);
		}
		// A closed port gives a ConnectError instead of Data.
		assertNotNull(s.ask(new NDownloadStringFromUrl(), "DOWNLOAD_STRING_FROM_URL", "url", "http://127.0.0.1:" + StandIn.closedPort() + "/",
				"connectionTimeOut", 5000).get("ConnectError"));
	}

	@Test
	void rendersEquationImagesThroughTheCallersRenderer() throws Exception {
		Object[] request = { "filePath", path("eq.png"), "equation", "E=mc^2", "dpi", 300, "argb", 0xff000000 };
		// With no renderer set, the request fails with an Error naming the image path.
		assertEquals("Image file path " + path("eq.png"), s.ask(new NCreateEquationImageFile(), "CREATE_EQUATION_IMAGE_FILE", request).get("Error"));
		// The renderer builds its width from the equation length: "E=mc^2" has 6 characters, so
		// the width is 60. Because the equation contains "^", it adds a message.
		s.files.setEquationImageRenderer((file, equation, dpi, argb) -> new EquationImage(equation.length() * 10, 20, dpi, argb,
				equation.contains("^") ? "Superscripts are drawn inline" : null));
		ReceivedCommand image = s.ask(new NCreateEquationImageFile(), "CREATE_EQUATION_IMAGE_FILE", request);
		// Resolution and Argb echo the request. The renderer's message comes back in Error with a
		// leading "#".
		assertEquals(List.of("60", "20", "300", String.valueOf(0xff000000), "#Superscripts are drawn inline"),
				List.of(image.get("Width"), image.get("Height"), image.get("Resolution"), image.get("Argb"), image.get("Error")));
	}
}
