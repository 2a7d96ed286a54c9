package com.zentaria.util.methods;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Checksums of files.
 */
public class ChecksumUtil {

	/**
	 * @return the CRC-32 checksum of the file's contents
	 */
	public static Long getChecksum(String path) throws IOException {
		CRC32 crc = new CRC32();
		byte[] buffer = new byte[65536];
		try (InputStream in = new FileInputStream(path)) {
			// read returns -1 at the end; 64 KiB pieces keep memory use the same for any file
			// size.
			for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
				crc.update(buffer, 0, read);
			}
		}
		return crc.getValue();
	}
}
