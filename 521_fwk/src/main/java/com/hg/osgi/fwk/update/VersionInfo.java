package com.hg.osgi.fwk.update;

/**
 * What the last update manifest announces: the version's date, number, size and release notes.
 */
public class VersionInfo {

	/**
	 * Kept as the manifest's text, not parsed into a date.
	 */
	private final String date;

	private final String version;

	/**
	 * Boxed, so the constructor accepts null. UpdateAdminImpl falls back on it when the server
	 * reports no content length.
	 */
	private final Long size;

	private final String releaseNotes;

	/**
	 * @param date the date of the version
	 * @param version the version
	 * @param size the size of the update, in bytes
	 * @param releaseNotes the release notes
	 */
	public VersionInfo(final String date, final String version, final Long size, final String releaseNotes) {
		this.date = date;
		this.version = version;
		this.size = size;
		this.releaseNotes = releaseNotes;
	}

	public String getDate() {
		return date;
	}

	public String getVersion() {
		return version;
	}

	public Long getSize() {
		return size;
	}

	public String getReleaseNotes() {
		return releaseNotes;
	}
}
