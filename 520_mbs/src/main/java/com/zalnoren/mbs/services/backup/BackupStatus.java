package com.zalnoren.mbs.services.backup;

/**
 * The outcome of backing up or restoring one provider: its name, its data version, a status (0 on
 * success) and the exception that made it fail, if any.
 */
public class BackupStatus {

	private final String name;
	private final String version;
	/**
	 * 0 means success. Any other value marks a failure, with cause holding the exception if there
	 * was one.
	 */
	private final int status;
	private final Exception cause;

	public BackupStatus(String name, String version, int status, Exception cause) {
		this.name = name;
		this.version = version;
		this.status = status;
		this.cause = cause;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public int getStatus() {
		return status;
	}

	public Exception getCause() {
		return cause;
	}

	public String toString() {
		// For example "db 2: 0" on success. The cause is appended in parentheses only when it is
		// not null.
		return name + " " + version + ": " + status + (cause == null ? "" : " (" + cause + ")");
	}
}
