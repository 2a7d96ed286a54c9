/*
 * Decides whether a path lies on a network file store by matching its store's type name, in lower
 * case, against a fixed list.
 */
package com.zentaria.nativebasicutil.filesystem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Tells whether a path lies on a network file store.
 */
public class RemotePathUtil {

	private static final List<String> NETWORK_TYPES = Arrays.asList("nfs", "nfs4", "cifs", "smb", "smbfs", "smb2",
			"smb3", "afs", "ncpfs", "9p", "sshfs", "fuse.sshfs", "webdav", "davfs");

	public static boolean isRemotePath(Path path) throws IOException {
		// Throws IOException when the file store of the path can't be found.
		return NETWORK_TYPES.contains(Files.getFileStore(path).type().toLowerCase(Locale.ENGLISH));
	}
}
