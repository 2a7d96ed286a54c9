/*
 * Holds the server connection preferences read from zentaria.prefs in the settings directory:
 * host, port type, encrypted and unencrypted ports, and the encryption flag. Instances come only
 * from load(), which reads the file once; after that the values are read-only. saveSettings works
 * the other way, appending key and value pairs for a ServerAddress to lists the caller supplies.
 */
package com.zentaria.client.interfaces;

import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.classes.ServerAddress;
import com.zentaria.util.preferences.PreferencesManager;

import java.io.File;
import java.util.Properties;

public class ConnectionSettings {

	public static final String DEFAULT_SERVER = "localhost";
	public static final String DEFAULT_PORT = "2036";
	public static final String DEFAULT_ENCRYPTED_PORT = "2037";

	private String server;
	/**
	 * Stays -1 when the stored port type is missing, not a number, or not positive.
	 */
	private int portType = -1;
	private String encryptedPort;
	private String unencryptedPort;
	private boolean encryption;

	public static final String KEY_SERVER = "clientserver.connect.server";
	public static final String KEY_PORT_TYPE = "clientserver.connect.porttype";
	public static final String KEY_ENCRYPTED_PORT = "clientserver.connect.encryptedport";
	public static final String KEY_UNENCRYPTED_PORT = "clientserver.connect.unencryptedport";
	public static final String KEY_ENCRYPTION = "clientserver.connect.encryption";


	private ConnectionSettings () {		
	}


	/***
	 * Load connection setting from the preferences store
	 * @return the loaded connection settings
	 */
	public static ConnectionSettings load() {
		ConnectionSettings settings = new ConnectionSettings(); 
		settings.readSettings();

		return settings;
	}

	public String getServer() {
		return server;
	}

	public int getPortType() {
		return portType;
	}

	public String getEncryptedPort() {
		return encryptedPort;
	}

	public String getUnencryptedPort() {
		return unencryptedPort;
	}

	public boolean isEncryption() {
		return encryption;
	}

	private void readSettings() {
		String prefsPath =SystemUtil.getSettingsDirName() + File.separator + "zentaria.prefs";
		File prefsFile = new File(prefsPath);
		Properties props = PreferencesManager.getInstance().loadProperties(prefsFile);

		server = props.getProperty(ConnectionSettings.KEY_SERVER);

		int prop = -1;
		try
		{
			String portProp = props.getProperty(ConnectionSettings.KEY_PORT_TYPE);
			// parseInt throws NumberFormatException on null as well as on bad text, so a missing
			// key ends in the empty catch; for example "3" gives 3, while "0" or "x" leave -1.
			prop = Integer.parseInt(portProp);
		} catch(NumberFormatException ex){
		}

		portType = prop > 0 ? prop : portType;
		encryptedPort = props.getProperty(ConnectionSettings.KEY_ENCRYPTED_PORT);
		unencryptedPort = props.getProperty(ConnectionSettings.KEY_UNENCRYPTED_PORT);
		// Only the exact string on enables encryption; absent, off or ON all give false.
		encryption = "on".equals(props.getProperty(ConnectionSettings.KEY_ENCRYPTION));


	}

	public static void saveSettings (FlStringList keys, FlStringList values, ServerAddress srvAddr) {
		keys.add(ConnectionSettings.KEY_SERVER);
		values.add(srvAddr.getHost());
		// Only the port key that matches the address's encryption is written, and port type is
		// never saved; an encrypted host on 2037 yields server, encryptedport=2037 and
		// encryption=on.
		keys.add(srvAddr.isEncrypted() ? ConnectionSettings.KEY_ENCRYPTED_PORT : ConnectionSettings.KEY_UNENCRYPTED_PORT);
		values.add(Integer.toString(srvAddr.getPort()));	
		keys.add(ConnectionSettings.KEY_ENCRYPTION);
		values.add(srvAddr.isEncrypted() ? "on" : "off");		
	}

}
