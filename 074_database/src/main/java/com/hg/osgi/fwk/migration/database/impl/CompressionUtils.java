package com.hg.osgi.fwk.migration.database.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Compresses the scripts of the migrated versions before they are stored in the version table,
 * and expands them again for a rollback.
 */
public final class CompressionUtils {

	private CompressionUtils() {
	}

	/**
	 * @return the given bytes, gzip compressed
	 */
	public static byte[] zipByteArray(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Closing the gzip stream writes its trailer, so toByteArray must come after the try block
		// or the archive is cut short.
		try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
			zip.write(data);
		}
		return out.toByteArray();
	}

	/**
	 * @return the bytes that {@link #zipByteArray(byte[])} compressed
	 */
	public static byte[] unzipByteArray(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream zip = new GZIPInputStream(new ByteArrayInputStream(data))) {
			byte[] buffer = new byte[4096];
			int n;
			// read returns -1 at the end of the data. The 4096-byte buffer only bounds each copy
			// step, not the size of the result.
			while ((n = zip.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		}
		return out.toByteArray();
	}
}
