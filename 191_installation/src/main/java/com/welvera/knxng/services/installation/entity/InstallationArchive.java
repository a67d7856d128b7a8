/*
 * Holds the file name, path, last modification time and extension of an installation archive; the
 * values are set once through the constructor and only read afterwards.
 */
package com.welvera.knxng.services.installation.entity;

import org.joda.time.DateTime;

public class InstallationArchive {

	/**
	 * The extension constants include the leading dot, for example ".zip".
	 */
	public static final String ZIP_EXTENSION = ".zip";

	public static final String TXA_EXTENSION = ".txa";

	public static final String TXH_EXTENSION = ".txh";

	private String fileName;

	private String filePath;

	private DateTime lastModification;

	private String extension;

	public InstallationArchive(final String fileName, final String filePath, final DateTime lastModification, final String extension) {
		this.fileName = fileName;
		this.filePath = filePath;
		this.lastModification = lastModification;
		this.extension = extension;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public DateTime getLastModification() {
		return lastModification;
	}

	public String getExtension() {
		return extension;
	}
}
