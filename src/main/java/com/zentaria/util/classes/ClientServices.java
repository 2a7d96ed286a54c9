package com.zentaria.util.classes;

import com.zentaria.util.file.FileLockUtil;
import com.zentaria.util.methods.FlFileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;

/**
 * Services of the client machine that the server asks for.
 */
public class ClientServices {

	private static final ClientServices INSTANCE = new ClientServices();

	public static ClientServices getInstance() {
		return INSTANCE;
	}

	/**
	 * @return true if the path is a valid path of this machine's file system
	 */
	public boolean isValidClientPath(String path) {
		if (path == null || path.isEmpty()) {
			return false;
		}
		try {
			// Checks only the syntax; the path need not exist.
			Paths.get(path);
			return true;
		} catch (InvalidPathException e) {
			return false;
		}
	}

	public boolean hasChildOfType(String path, String[] extensions) {
		return FlFileUtil.containsFileOfType(path, extensions);
	}

	/**
	 * @param ownLockCounts whether a lock of the current user counts
	 * @return true if the file is read-only, or locked by another user (or by the current user, if ownLockCounts)
	 */
	public boolean isLockedOrReadOnly(String path, boolean ownLockCounts) {
		File file = new File(path);
		String user = FileLockUtil.getLockingUser(file);
		// && binds tighter than ||, so a read-only file counts whatever the lock. The lock owner
		// is compared with user.name.
		return FileLockUtil.isReadOnly(file)
				|| user != null && (ownLockCounts || !user.equals(System.getProperty("user.name")));
	}

	/**
	 * @param timeout the connect and read time-out, in milliseconds
	 * @return the text at the address, read as UTF-8
	 */
	public String downloadString(String url, int timeout) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		// Each time-out applies on its own; 0 means no time-out.
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		try (InputStream in = connection.getInputStream()) {
			// Decoded as UTF-8 whatever charset the server declares.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
