package com.zalnoren.mbs.services.backup;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.osgi.framework.Bundle;

/**
 * Backs up and restores the data of the registered {@link BackupProvider} services into and from
 * one archive.
 */
public interface BackupAdmin {

	/**
	 * Writes the data of the providers registered by the given bundles.
	 *
	 * @param bundles the bundles whose providers are backed up
	 * @param out where the archive is written
	 * @param failOnError whether the first failing provider ends the backup
	 * @return the overall status and the status of each provider
	 * @throws BackupAdminException if the archive cannot be written
	 */
	MultiBackupStatus backup(List<Bundle> bundles, OutputStream out, boolean failOnError) throws BackupAdminException;

	/**
	 * Writes the data of every registered provider.
	 *
	 * @param out where the archive is written
	 * @param failOnError whether the first failing provider ends the backup
	 * @return the overall status and the status of each provider
	 * @throws BackupAdminException if the archive cannot be written
	 */
	MultiBackupStatus backup(OutputStream out, boolean failOnError) throws BackupAdminException;

	/**
	 * Restores every provider's data found in the archive.
	 *
	 * @param in the archive
	 * @param failOnError whether the first failing provider ends the restore
	 * @return the overall status and the status of each provider
	 * @throws BackupAdminException if the archive cannot be read
	 */
	MultiBackupStatus restore(InputStream in, boolean failOnError) throws BackupAdminException;

	/**
	 * Restores, from the archive, the data of the providers registered by the given bundles.
	 *
	 * @param bundles the bundles whose providers are restored
	 * @param in the archive
	 * @param failOnError whether the first failing provider ends the restore
	 * @return the overall status and the status of each provider
	 * @throws BackupAdminException if the archive cannot be read
	 */
	MultiBackupStatus restore(List<Bundle> bundles, InputStream in, boolean failOnError) throws BackupAdminException;

	/**
	 * Adds a listener told about the progress of the backups and restores.
	 *
	 * @param monitor the listener
	 */
	void addProgressMonitor(ProgressMonitor monitor);

	/**
	 * Removes a listener added before.
	 *
	 * @param monitor the listener
	 */
	void removeProgressMonitor(ProgressMonitor monitor);
}
