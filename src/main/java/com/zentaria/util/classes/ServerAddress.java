package com.zentaria.util.classes;

import java.net.URI;

/**
 * The host and port of a server, and whether the connection is encrypted.
 */
public class ServerAddress {

	private final String host;
	private final int port;
	private final boolean encrypted;

	public ServerAddress(String host, int port, boolean encrypted) {
		this.host = host;
		this.port = port;
		this.encrypted = encrypted;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public URI getUri() {
		return URI.create((encrypted ? "wss://" : "ws://") + host + ":" + port + "/");
	}
}
