package com.zalnoren.util.zipio;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

/**
 * Creates zip input streams that are protected against archives that unpack to an excessive
 * amount of data ("zip bombs"): reading fails with a {@link ZipException} once the archive has
 * more than {@code mbs.zip.maxEntries} entries (default 10000) or its entries together unpack to
 * more than {@code mbs.zip.maxSize} bytes (default 1 GiB); both are system properties.
 */
public final class ZipIOFactory {

	private static final int MAX_ENTRIES = Integer.getInteger("mbs.zip.maxEntries", 10000).intValue();
	private static final long MAX_SIZE = Long.getLong("mbs.zip.maxSize", 1L << 30).longValue();

	private ZipIOFactory() {
	}

	/**
	 * @param in the zip data
	 * @return a protected zip stream over it
	 */
	public static ZipInputStream createZipInputStream(InputStream in) {
		return new ProtectedZipInputStream(in);
	}

	/**
	 * @param zis a zip stream
	 * @return the stream itself if it is already protected, else a protected stream that reads the
	 *         entries through it
	 */
	public static ZipInputStream protectZipInputStreamIfNeeded(ZipInputStream zis) {
		return zis instanceof ProtectedZipInputStream ? zis : new ProtectedZipInputStream(zis);
	}

	/**
	 * A zip stream that counts entries and unpacked bytes. Given a zip stream, it reads that
	 * stream's entries and data rather than unpacking the bytes a second time.
	 */
	private static final class ProtectedZipInputStream extends ZipInputStream {

		private final ZipInputStream source;
		private int entries;
		private long size;

		ProtectedZipInputStream(InputStream in) {
			super(in);
			source = null;
		}

		ProtectedZipInputStream(ZipInputStream source) {
			// The superclass reads nothing (every read method is taken over below); closing it closes
			// the source.
			super(new FilterInputStream(source) { });
			this.source = source;
		}

		public ZipEntry getNextEntry() throws IOException {
			ZipEntry entry = source != null ? source.getNextEntry() : super.getNextEntry();
			if (entry != null && ++entries > MAX_ENTRIES) {
				throw new ZipException("Too many zip entries (more than " + MAX_ENTRIES + ")");
			}
			return entry;
		}

		public void closeEntry() throws IOException {
			if (source != null) {
				source.closeEntry();
			} else {
				super.closeEntry();
			}
		}

		public int read(byte[] b, int off, int len) throws IOException {
			int n = source != null ? source.read(b, off, len) : super.read(b, off, len);
			if (n > 0 && (size += n) > MAX_SIZE) {
				throw new ZipException("Zip data unpacks to more than " + MAX_SIZE + " bytes");
			}
			return n;
		}

		public int available() throws IOException {
			return source != null ? source.available() : super.available();
		}
	}
}
