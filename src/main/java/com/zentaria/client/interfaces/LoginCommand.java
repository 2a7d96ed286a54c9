/*
 * Builds a LOGIN command whose parameters are the username and a Base64 SHA-256 digest of the key
 * followed by the server token, so the key itself is never added as a parameter. Busy and unlock
 * callbacks, when given, override the base defaults.
 */
package com.zentaria.client.interfaces;

import com.zentaria.client.util.OptionalCallback;
import com.zentaria.client.util.OptionalRunPair;
import com.zentaria.communication.CommandInput;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Command to log on to the server with a user name and a SHA-256 hash of the key and the server token.
 */
public class LoginCommand extends ClientBridgeCommand {	
	
	private final OptionalRunPair serverBusyCallback;
	private final OptionalCallback unlockServerCallback;

	public LoginCommand(String username, String serverToken, String key) {
		// Passing null callbacks makes both getters fall back to the base class NONE values.
		this(username, serverToken, key, null, null); 
	}
	
	public LoginCommand(String username, String serverToken, String key, OptionalRunPair serverBusyCallback, 
			OptionalCallback unlockServerCallback) {
		super(CommandInput.CommandType.LOGIN);
		
		this.serverBusyCallback = serverBusyCallback;
		this.unlockServerCallback = unlockServerCallback;
		
		String hash;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// The key comes before the token, and swapping the order changes the digest.
			StringBuilder sb = new StringBuilder().append(key);
			sb.append(serverToken);
			key = sb.toString();
			// Characters outside ASCII are encoded as question marks, so keys that differ only in
			// such characters hash alike.
			byte[] digest = md.digest(key.getBytes(Charset.forName("ASCII")));
			// The 32-byte digest always encodes to 44 Base64 characters.
			hash = Base64.getEncoder().encodeToString(digest);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}

		addParameter("Username", username);
		addParameter("Hash", hash);
	}


	@Override
	public OptionalRunPair getServerBusyCallback() {
		return serverBusyCallback != null ? serverBusyCallback : super.getServerBusyCallback();
	}

	@Override
	public OptionalCallback getUnlockServerCallback() {
		return unlockServerCallback != null ? unlockServerCallback : super.getUnlockServerCallback();
	}

}
