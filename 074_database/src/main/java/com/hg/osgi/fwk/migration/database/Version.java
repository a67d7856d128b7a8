package com.hg.osgi.fwk.migration.database;

import org.joda.time.DateTime;

/**
 * A version a database has been migrated to, as recorded in its version table: the version
 * number, its description, when it was applied, whether it succeeded, and the (compressed)
 * script of that version, kept so that it can be rolled back.
 */
public class Version {

	private final int version;
	private final String description;
	private final DateTime modificationDate;
	private final boolean success;
	/**
	 * Stored gzip-compressed; unzipByteArray gives the script back for a rollback.
	 */
	private final byte[] script;

	public Version(int version, String description, DateTime modificationDate, boolean success, byte[] script) {
		this.version = version;
		this.description = description;
		this.modificationDate = modificationDate;
		this.success = success;
		this.script = script;
	}

	public int getVersion() {
		return version;
	}

	public String getDescription() {
		return description;
	}

	public DateTime getModificationDate() {
		return modificationDate;
	}

	public boolean getSuccess() {
		return success;
	}

	/**
	 * Returns the array itself, not a copy, so a caller changing it changes this version.
	 */
	public byte[] getScript() {
		return script;
	}

	@Override
	public String toString() {
		// The script is left out; it is compressed binary.
		return "Version [version=" + version + ", description=" + description + ", modificationDate="
				+ modificationDate + ", success=" + success + "]";
	}
}
