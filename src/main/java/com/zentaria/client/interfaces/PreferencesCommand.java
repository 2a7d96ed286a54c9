/*
 * Gathers the client's preferences into a PREFERENCES command when it is constructed. It sends the
 * lines of the user preference file, and when a migration is forced it reads the migrated file and
 * also sends the version. It also sends the lines of the install default preference file and a
 * list of property/value changes. A missing file is sent as an empty array, and a file that cannot
 * be read is logged and sent the same way.
 */
package com.zentaria.client.interfaces;

import com.zentaria.communication.CommandInput.CommandType;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.logger.FlLogger;
import com.zentaria.util.methods.FlFileUtil;
import com.zentaria.util.preferences.PreferencesManager;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class PreferencesCommand extends ClientBridgeCommand {

	public PreferencesCommand() {
		super(CommandType.PREFERENCES);

		String[] prefs = new String[0];
		File userPrefsFile = new File(SystemUtil.getSettingsDirName(), "zentaria.prefs");

		// Properties are loaded from the file before any migration switch, so the tmpdir check
		// below reads the original file.
		Properties userPrefs = PreferencesManager.getInstance().loadProperties(userPrefsFile);
		addParameter("ShouldForceMigration", PreferencesManager.getInstance().shouldForceMigration(userPrefsFile));
		if (PreferencesManager.getInstance().shouldForceMigration(userPrefsFile)) {
			addParameter("Version", PreferencesManager.getInstance().getVersion(userPrefsFile));
			userPrefsFile = PreferencesManager.getInstance().getMigratedFile(userPrefsFile);
		}

		if (userPrefsFile.isFile()) {
			try {
				prefs = FlFileUtil.readLines(userPrefsFile);
			} catch (IOException e) {
				FlLogger.error("Failed to load preference file '" + userPrefsFile.getAbsolutePath() + "':  " + e.getMessage());
			}
		}

		addParameter("Prefs", prefs);

		prefs = new String[0];
		File instPrefsFile = SystemUtil.getInstallDefaultPrefsFile();
		if (instPrefsFile.isFile()) {
			try {
				prefs = FlFileUtil.readLines(instPrefsFile);
			} catch (IOException e) {
				FlLogger.error("Failed to load preference file '" + instPrefsFile.getAbsolutePath() + "':  " + e.getMessage());
			}
		}

		addParameter("InstPrefs", prefs);

		final FlStringList propValuePairProps = new FlStringList();
		final FlStringList propValuePairValues = new FlStringList();

		// Only a missing tmpdir property is reported, paired with the system temp dir; the two
		// lists stay matched by index.
		if (userPrefs.getProperty("tempfiles.tempfiles.tmpdir") == null) {
			// Tell the server that the "tmpdir" property is currently not set.
			propValuePairValues.add(SystemUtil.getSystemTempDir());
			propValuePairProps.add("tempfiles.tempfiles.tmpdir");
		}

		addParameter("PrefChangeProps", propValuePairProps.toArray());
		addParameter("PrefChangeValues", propValuePairValues.toArray());
	}
}
