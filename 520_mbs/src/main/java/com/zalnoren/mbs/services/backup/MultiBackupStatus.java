package com.zalnoren.mbs.services.backup;

import java.util.Arrays;

/**
 * The outcome of a backup or restore: an overall status (0 on success) and the status of each
 * provider.
 */
public class MultiBackupStatus {

	private final int status;
	private final BackupStatus[] list;

	public MultiBackupStatus(int status, BackupStatus[] list) {
		this.status = status;
		// The array is stored as given, not copied, and getList returns the same array.
		this.list = list;
	}

	public int getStatus() {
		return status;
	}

	public BackupStatus[] getList() {
		return list;
	}

	public String toString() {
		return "status " + status + " " + Arrays.toString(list);
	}
}
