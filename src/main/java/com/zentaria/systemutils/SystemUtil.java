package com.zentaria.systemutils;

import com.zentaria.util.logger.FlLogger;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * The client machine: its folders, host and the cs.* properties that the product is started with.
 */
public class SystemUtil {

	public enum Platform {
		WINDOWS,
		MACOS,
		LINUX;

		public static Platform current() {
			String os = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
			// Any system that is neither Windows nor Mac counts as Linux.
			return os.startsWith("windows") ? WINDOWS : os.startsWith("mac") ? MACOS : LINUX;
		}
	}

	/**
	 * @return the install root of the product (property cs.root, else the working folder)
	 */
	public static String getCsRoot() {
		// cs.root falls back to the working folder.
		return System.getProperty("cs.root", System.getProperty("user.dir"));
	}

	public static File getInstallDefaultPrefsFile() {
		return new File(getCsRoot(), "conf" + File.separator + "zentaria.prefs");
	}

	public static String getUserHome() {
		return System.getProperty("user.home");
	}

	/**
	 * @return the folder of the user's settings (property cs.prefsdir, else .zentaria in the user's home), made if
	 *         missing
	 */
	public static String getSettingsDirName() {
		File dir = new File(System.getProperty("cs.prefsdir", getUserHome() + File.separator + ".zentaria"));
		// The folder is made on each call; the result of mkdirs is not checked.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public static String getDefaultLocalDatabasesDirRoot() {
		return getSettingsDirName() + File.separator + "databases";
	}

	/**
	 * @return the file of the client's time log (property cs.clienttimelog), or null
	 */
	public static String getClientTimeLog() {
		return System.getProperty("cs.clienttimelog");
	}

	public static String getTestMigrationPrintDone() {
		return System.getProperty("cs.testmigrationprintdone");
	}

	public static boolean isApplicationClient() {
		return isOn("cs.applicationclient");
	}

	public static boolean isThinClient() {
		return isOn("cs.thinclient");
	}

	public static boolean isLibLessApplication() {
		return isOn("cs.liblessapplication");
	}

	public static boolean isRunningTest() {
		return isOn("cs.runningtest");
	}

	private static boolean isOn(String property) {
		// Only the exact text "on" turns a property on; "true" or "ON" do not.
		return "on".equals(System.getProperty(property));
	}

	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}

	public static String getHostAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			// Without a resolvable local host, the loopback address is returned.
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}

	public static String[] getIPv4Addresses() {
		List<String> addresses = new ArrayList<String>();
		try {
			// No interface is filtered out, so loopback addresses are listed as well. Only IPv4
			// addresses are kept.
			for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(nic.getInetAddresses())) {
					if (address instanceof Inet4Address) {
						addresses.add(address.getHostAddress());
					}
				}
			}
		} catch (SocketException e) {
			// On failure, the addresses gathered so far are returned.
			FlLogger.warn("Failed to list the network addresses.", e);
		}
		return addresses.toArray(new String[addresses.size()]);
	}

	public static boolean isReadOnly(File file) {
		return !file.canWrite();
	}

	public static String getSystemTempDir() {
		return System.getProperty("java.io.tmpdir");
	}

	/**
	 * @return the client's folder of temporary files (property cs.tmpdir, else zentaria in the system's temporary
	 *         folder), made if missing
	 */
	public static String getTempDir() throws IOException {
		File dir = new File(System.getProperty("cs.tmpdir", getSystemTempDir() + File.separator + "zentaria"));
		// createDirectories makes missing parents and does not fail if the folder exists.
		return Files.createDirectories(dir.toPath()).toString();
	}

	/**
	 * @return the path of a new, not yet existing file in the temporary folder
	 */
	public static String getTempFilePath(String prefix, String extension) throws IOException {
		// The random UUID keeps names apart. The file is not created here, unlike createTempFile.
		return new File(getTempDir(), prefix + UUID.randomUUID() + extension).getAbsolutePath();
	}

	public static String getTempFilePath(String extension) throws IOException {
		return getTempFilePath("tmp", extension);
	}

	public static File createTempFile(String extension) throws IOException {
		// Creates the file itself, named tmp, a random part and the extension.
		return Files.createTempFile(new File(getTempDir()).toPath(), "tmp", extension).toFile();
	}

	public static File createNamedTempFile(String extension) throws IOException {
		return createTempFile(extension);
	}

	private static File getTmpDirForModel(String modelTag) throws IOException {
		// One folder per model tag, model_<tag>, made on demand.
		return Files.createDirectories(new File(getTempDir(), "model_" + modelTag).toPath()).toFile();
	}

	public static String getTempFilePathForModel(String modelTag, String extension) throws IOException {
		return new File(getTmpDirForModel(modelTag), "tmp" + UUID.randomUUID() + extension).getAbsolutePath();
	}

	public static File createNamedTempFileForModel(String modelTag, String extension) throws IOException {
		return Files.createTempFile(getTmpDirForModel(modelTag).toPath(), "tmp", extension).toFile();
	}

	public static void removeTmpDirForModel(String modelTag) throws IOException {
		// getTmpDirForModel makes the folder first, so deleting a tag that had no folder still
		// succeeds.
		deleteDirectory(getTmpDirForModel(modelTag));
	}

	public static void reTagTmpDirForModel(String oldTag, String newTag) {
		try {
			File dir = getTmpDirForModel(oldTag);
			// The old folder is made if it is missing. A failed rename, e.g. when the target
			// exists, is only logged.
			if (!dir.renameTo(new File(dir.getParentFile(), "model_" + newTag))) {
				FlLogger.warn("Failed to rename the temporary folder " + dir);
			}
		} catch (IOException e) {
			FlLogger.warn("Failed to rename the temporary folder of model " + oldTag, e);
		}
	}

	/**
	 * @return the path of a new folder with a random name in the temporary folder
	 */
	public static String getRndTmpDirPath() throws IOException {
		return Files.createTempDirectory(new File(getTempDir()).toPath(), "rnd").toString();
	}

	public static void deleteDirectory(File dir) throws IOException {
		try (Stream<Path> paths = Files.walk(dir.toPath())) {
			// Reverse order puts children before their folder, so each folder is empty when it is
			// deleted. The first failure stops the walk.
			for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
				Files.delete(path);
			}
		}
	}

	/**
	 * Looks for a file as given, then by name in the model's folder and in the folders of the search path.
	 *
	 * @return the file found, or null
	 */
	public static File resolveExternalFile(String path, String modelDir, String searchPath, boolean warnOnFailure) {
		File file = new File(path);
		if (file.exists()) {
			return file;
		}
		List<String> dirs = new ArrayList<String>();
		if (modelDir != null) {
			dirs.add(modelDir);
		}
		if (searchPath != null && !searchPath.isEmpty()) {
			// The path separator is ';' on Windows and ':' elsewhere.
			Collections.addAll(dirs, searchPath.split(File.pathSeparator));
		}
		for (String dir : dirs) {
			// Only the file name is looked up, so "sub/a.txt" is searched as "a.txt". The model
			// folder is searched first.
			File candidate = new File(dir, file.getName());
			if (candidate.exists()) {
				return candidate;
			}
		}
		if (warnOnFailure) {
			FlLogger.warn("File not found: " + path);
		}
		return null;
	}
}
