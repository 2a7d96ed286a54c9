package com.zentaria.util.methods;

import com.zentaria.util.logger.FlLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads entries of zip archives.
 */
public class ArchiveUtil {

	/**
	 * Extracts an entry of an archive to a folder, under its path in the archive. An entry already extracted there is
	 * kept unless forceReplace is set.
	 *
	 * @return the path of the extracted file, or an empty string if the archive cannot be read or has no such entry
	 */
	public static String extractEntry(String archivePath, String entryPath, String outDir, boolean forceReplace) {
		try (ZipFile zip = new ZipFile(archivePath)) {
			ZipEntry entry = zip.getEntry(entryPath);
			// A folder entry has nothing to extract, so it counts as missing.
			if (entry == null || entry.isDirectory()) {
				return "";
			}
			File target = new File(outDir, entryPath);
			// An existing file is returned as it is, without comparing it with the entry.
			if (forceReplace || !target.exists()) {
				// The entry's path may name folders, which must exist before the copy.
				target.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry)) {
					Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			return target.getAbsolutePath();
		} catch (IOException e) {
			FlLogger.warn("Failed to read the archive " + archivePath, e);
			return "";
		}
	}
}
