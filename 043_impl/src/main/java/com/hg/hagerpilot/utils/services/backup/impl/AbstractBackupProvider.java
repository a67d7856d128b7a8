package com.hg.hagerpilot.utils.services.backup.impl;

import com.zalnoren.mbs.services.backup.BackupProvider;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Abstract class contains some services that are used currently from the backup
 * providers.
 */
public abstract class AbstractBackupProvider implements BackupProvider {

	/**
	 * Adds a new {@link ZipEntry}
	 * 
	 * @param zipOutputStream
	 *            the {@link ZipOutputStream} that will be used for this
	 *            storage.
	 * @param zipEntryName
	 *            the name of the {@link ZipEntry}
	 * @param content
	 *            the content for the new {@link ZipEntry}
	 * 
	 * @throws IOException
	 *             if something is going wrong.
	 */
	protected void addZipEntry(ZipOutputStream zipOutputStream,
			String zipEntryName, byte[] content) throws IOException {

		ZipEntry zipEntry = new ZipEntry(zipEntryName);
		// An entry must be opened before its bytes are written.
		zipOutputStream.putNextEntry(zipEntry);
		zipOutputStream.write(content, 0, content.length);
		// Closing the entry lets the next entry start.
		zipOutputStream.closeEntry();
	}

	/**
	 * Gets the content of the {@link ZipEntry} that is requested.
	 * 
	 * @param zipInputStream
	 *            the {@link ZipInputStream} for the backup.
	 * @param zipEntryName
	 *            the {@link ZipEntry} that is requested.
	 * @return the content of the entry, or an empty string if it is not
	 *         found.
	 * @throws IOException
	 *             if reading the stream fails.
	 */
	protected String getContentZipEntry(ZipInputStream zipInputStream,
			String zipEntryName) throws IOException {

		String result = "";
		ZipEntry ze = null;

		// The loop always runs to the end of the stream, even after a match, so the stream is used
		// up afterwards and entries sharing the name are appended in order.
		while ((ze = zipInputStream.getNextEntry()) != null) {
			String name = ze.getName();
			if (name != null && name.equals(zipEntryName)) {
				byte[] buf = new byte[1];
				// read returns -1 at the end of the current entry, which ends the copy for that
				// entry only.
				while (zipInputStream.read(buf) > 0) {
					// Each single byte is decoded with the platform default charset.
					result += new String(buf);
				}
			}
		}
		return result;
	}

}
