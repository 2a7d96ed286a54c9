/*
 * Checks that ConnectionSettings.load reads the server, port type, both ports and encryption from
 * zentaria.prefs in the cs.prefsdir directory, and what it falls back to when values are bad or
 * missing. It also checks which key and value pairs saveSettings appends for a ServerAddress.
 */
package com.zentaria.client.interfaces;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.classes.ServerAddress;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectionSettingsTest {

	@TempDir
	Path settings;

	@Test
	void settingsAreReadFromThePrefsFileAndWrittenForAnAddress() throws Exception {
		System.setProperty("cs.prefsdir", settings.toString());
		Files.write(settings.resolve("zentaria.prefs"), List.of("clientserver.connect.server=calc.example",
				"clientserver.connect.porttype=2", "clientserver.connect.encryptedport=3037",
				"clientserver.connect.unencryptedport=3036", "clientserver.connect.encryption=on"));
		ConnectionSettings loaded = ConnectionSettings.load();
		assertEquals("calc.example", loaded.getServer());
		assertEquals(2, loaded.getPortType());
		assertEquals("3037", loaded.getEncryptedPort());
		assertEquals("3036", loaded.getUnencryptedPort());
		assertEquals(true, loaded.isEncryption());

		// "none" cannot be read as a port type, giving -1. With the encryption key absent,
		// isEncryption is false.
		Files.write(settings.resolve("zentaria.prefs"), List.of("clientserver.connect.porttype=none"));
		assertEquals(-1, ConnectionSettings.load().getPortType());
		assertEquals(false, ConnectionSettings.load().isEncryption());

		FlStringList keys = new FlStringList();
		FlStringList values = new FlStringList();
		// An unencrypted address yields three pairs in this order: server, unencryptedport, and
		// encryption "off". No port-type or encrypted-port key is written.
		ConnectionSettings.saveSettings(keys, values, new ServerAddress("calc.example", 2036, false));
		assertArrayEquals(new String[] { "clientserver.connect.server", "clientserver.connect.unencryptedport",
				"clientserver.connect.encryption" }, keys.toArray());
		assertArrayEquals(new String[] { "calc.example", "2036", "off" }, values.toArray());
	}
}
