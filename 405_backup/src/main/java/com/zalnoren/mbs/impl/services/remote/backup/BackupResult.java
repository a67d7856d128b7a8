package com.zalnoren.mbs.impl.services.remote.backup;

import com.zalnoren.mbs.services.backup.MultiBackupStatus;

/**
 *BackupResult.
 *</p>
 *Contains information about backup status and url of backup file.
 *</p>
 */
public class BackupResult {

	/**
	 * A null alias means a local-only backup, and Serializer then writes "Local backup!".
	 * Otherwise it holds ALIAS + "/" + file name, for example "/remote/backupfiles/x.zip".
	 */
	private String alias;//contains alias of file that contains backup
	private MultiBackupStatus mbs;//contains results of each provider

	/**Creates a new <code>BackupResult</code>
	 * @param url relative location of file with backup
	 * @param mbs backup status
	 */
	BackupResult(String url, MultiBackupStatus mbs) {
		alias = url;
		this.mbs = mbs;
	}

	/**
	 * Retrieves the relative url of backup file.
	 * @return url of backup file
	 */
	String getAlias() {
		return alias;
	}

	/**
	 * Retrieves BackupStatus.
	 * @return status of backup operation
	 */
	MultiBackupStatus getStatus() {
		return mbs;
	}
}
