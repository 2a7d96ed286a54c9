package com.zentaria.util.methods;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * File helpers.
 */
public class FlFileUtil {

	/**
	 * @return the lines of the file
	 */
	public static String[] readLines(File file) throws IOException {
		// Throws MalformedInputException if the file is not valid UTF-8.
		return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).toArray(new String[0]);
	}

	public static void writeFile(File file, String[] lines) {
		try {
			// Replaces the whole file, creating it if needed; every line, the last too, ends with
			// the platform's line separator.
			Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void appendLines(File file, String[] lines) {
		try {
			// CREATE makes a missing file; APPEND keeps the lines already there.
			Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8, StandardOpenOption.CREATE,
					StandardOpenOption.APPEND);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * @return the extension of the name, with its dot; empty if it has none
	 */
	public static String getExtension(String name) {
		int dot = name.lastIndexOf('.');
		// dot > 0 gives .profile no extension; the separator check keeps a dot in a folder name
		// from counting, so a.b/c on Unix gives empty. x.tar.gz gives .gz.
		return dot > 0 && dot > name.lastIndexOf(File.separatorChar) ? name.substring(dot) : "";
	}

	/**
	 * @return true if the file can be written: it is a writable file, or it is missing and its nearest existing
	 *         folder is writable
	 */
	public static boolean canWrite(String path) {
		File file = new File(path).getAbsoluteFile();
		if (file.exists()) {
			// An existing folder is never writable as a file.
			return file.isFile() && file.canWrite();
		}
		File dir = file.getParentFile();
		// Walks up to the nearest folder that exists, since the missing ones would be made under
		// it.
		while (dir != null && !dir.exists()) {
			dir = dir.getParentFile();
		}
		return dir != null && dir.isDirectory() && dir.canWrite();
	}

	public static boolean canWriteFile(String path) {
		return canWrite(path);
	}

	/**
	 * @return true if the folder was made or is there
	 */
	public static boolean createDirectory(String path) {
		File dir = new File(path);
		// mkdirs is false when the folder already exists, which isDirectory turns to true; a file
		// at the path gives false.
		return dir.mkdirs() || dir.isDirectory();
	}

	/**
	 * @return true if the file is gone
	 */
	public static boolean deleteFile(File file) {
		// A file that was already missing also counts as deleted.
		return file.delete() || !file.exists();
	}

	public static void copyFile(File source, File target) throws IOException {
		// Throws FileAlreadyExistsException if the target exists; nothing is overwritten.
		Files.copy(source.toPath(), target.toPath());
	}

	public static void closeQuietly(Closeable stream) {
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (IOException e) {
			// Nothing to do when a close fails.
		}
	}

	public static void readFully(DataInputStream stream, byte[] buffer) throws IOException {
		stream.readFully(buffer);
	}

	public static String getCanonicalPath(File file) throws IOException {
		return file.getCanonicalPath();
	}

	/**
	 * @return the file system path of a file URI, or the text as given if it is no file URI
	 */
	public static String uriToPath(String uri) {
		try {
			// A plain path has no scheme, so Paths.get rejects it and the text comes back
			// unchanged.
			return Paths.get(URI.create(uri)).toString();
		} catch (IllegalArgumentException | java.nio.file.FileSystemNotFoundException e) {
			return uri;
		}
	}

	/**
	 * Reads the address of an internet shortcut file, its line <code>URL=...</code>.
	 *
	 * @return the address, or null if the file has none
	 */
	public static String getInternetUrl(String path) throws IOException {
		for (String line : readLines(new File(path))) {
			if (line.startsWith("URL=")) {
				// Only the first line starting with URL= counts, and the match is case-sensitive.
				return line.substring(4).trim();
			}
		}
		return null;
	}

	/**
	 * Adds the names of the folder's children: folders if listDirs, files if listFiles, among those named in fileNames
	 * and those with the extensions (with or without their dot), where these are not empty.
	 */
	public static void listChildren(File dir, List<String> children, boolean listDirs, boolean listFiles,
			String[] fileNames, String[] extensions) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File file : files) {
			boolean kind = file.isDirectory() ? listDirs : listFiles;
			// An empty fileNames or extensions array means no filter; a child must pass both.
			boolean named = fileNames.length == 0 || Arrays.asList(fileNames).contains(file.getName());
			if (kind && named && (extensions.length == 0 || hasExtension(file, extensions))) {
				children.add(file.getName());
			}
		}
	}

	/**
	 * Adds the folders under dir that the filter accepts, as ClientFileManager.collectChildren lists them: the direct
	 * children at levels 0, one level deeper for each further level, all if negative; as absolute paths, or as the
	 * absolute path with dir's path cut off its front.
	 */
	public static void listSubdirectories(File dir, boolean absolute, int levels, FileFilter filter,
			List<String> result) {
		// The root is dir's absolute path, so relative results start with the separator: /a with
		// child /a/sub gives /sub.
		listSubdirectories(dir, dir.getAbsolutePath(), absolute, levels, filter, result);
	}

	private static void listSubdirectories(File dir, String root, boolean absolute, int levels, FileFilter filter,
			List<String> result) {
		File[] subdirs = dir.listFiles(File::isDirectory);
		if (subdirs == null) {
			return;
		}
		Arrays.sort(subdirs);
		for (File subdir : subdirs) {
			// A folder the filter rejects is still searched below.
			if (filter.accept(subdir)) {
				String path = subdir.getAbsolutePath();
				result.add(absolute ? path : path.substring(root.length()));
			}
			// Levels count down by one per depth; a negative count never reaches 0, so the whole
			// tree is searched.
			if (levels != 0) {
				listSubdirectories(subdir, root, absolute, levels - 1, filter, result);
			}
		}
	}

	/**
	 * @return true if the folder or one of its folders holds a file with one of the extensions
	 */
	public static boolean containsFileOfType(String dirPath, String[] extensions) {
		File[] files = new File(dirPath).listFiles();
		if (files == null) {
			return false;
		}
		for (File file : files) {
			// No depth limit; an unreadable folder counts as empty.
			if (file.isDirectory() ? containsFileOfType(file.getPath(), extensions) : hasExtension(file, extensions)) {
				return true;
			}
		}
		return false;
	}

	private static boolean hasExtension(File file, String[] extensions) {
		String extension = getExtension(file.getName()).toLowerCase(Locale.ENGLISH);
		for (String candidate : extensions) {
			String wanted = candidate.toLowerCase(Locale.ENGLISH);
			// Extensions match with or without their dot and in any case, so STL matches part.stl;
			// a name without an extension matches nothing.
			if (!extension.isEmpty() && extension.equals(wanted.startsWith(".") ? wanted : "." + wanted)) {
				return true;
			}
		}
		return false;
	}
}
