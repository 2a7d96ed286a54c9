package com.zentaria.util.preferences;

import com.zentaria.util.classes.FlVersion;
import com.zentaria.util.methods.FlFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The user's preferences files. A preferences file names the version of the product that wrote it (property
 * <code>version</code>); once the server has migrated a file written by another version, a marker file beside it
 * records that.
 */
public class PreferencesManager {

	private static final String VERSION_KEY = "version";
	private static final PreferencesManager INSTANCE = new PreferencesManager();

	public static PreferencesManager getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the properties of the file, empty if it cannot be read
	 */
	public Properties loadProperties(File file) {
		Properties props = new Properties();
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (IOException e) {
				// A file that fails halfway is dropped whole rather than used in part.
				props.clear();
			}
		}
		return props;
	}

	/**
	 * @return the version of the product that wrote the file, empty if it names none
	 */
	public String getVersion(File file) {
		return loadProperties(file).getProperty(VERSION_KEY, "");
	}

	/**
	 * @return true if the file was written by another version and has not been migrated
	 */
	public boolean shouldForceMigration(File file) {
		// Once the marker exists the file never migrates again, whatever version it names; a file
		// naming none gives the empty string.
		return file.isFile() && !getMarkerFile(file).exists()
				&& !FlVersion.currentVersion().getFullName().equals(getVersion(file));
	}

	/**
	 * @return the file whose preferences are migrated: the file itself, which the server's answer replaces
	 */
	public File getMigratedFile(File file) {
		return file;
	}

	public void writeMarkerFile(File file) {
		// The marker holds the current version's full name, but only its existence is checked.
		FlFileUtil.writeFile(getMarkerFile(file), new String[] { FlVersion.currentVersion().getFullName() });
	}

	private File getMarkerFile(File file) {
		return new File(file.getPath() + ".migrated");
	}
}
