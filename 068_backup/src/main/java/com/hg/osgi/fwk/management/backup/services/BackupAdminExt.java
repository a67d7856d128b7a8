package com.hg.osgi.fwk.management.backup.services;

import com.hg.osgi.fwk.management.backup.exceptions.BackupAdminExtException;

import java.util.Map;

/**
 * This interface provides extended features of the BackupAdmin interface. The
 * service provide a backup of the current state of the OSGi and execution
 * environment if required. The service is based of the different backup level
 * currently configured for the BackupAdmin interface.
 * {@link com.hg.osgi.fwk.management.backup.constants.BackupAdminExtConstants}.
 */
public interface BackupAdminExt {
    /**
     * Perform a backup of the running service. Backup properties and option are
     * provided by backup properties constants
     * {@link com.hg.osgi.fwk.management.backup.constants.BackupAdminExtConstants}.
     * Different behaviour could be expected by
     * passing null properties to the service. For exemple, if subset of
     * applications are provided with a list of applications and the provided
     * list is null, no applications bundle backup will be performed. In
     * addition it is recommended to backup resources only once.
     * 
     * @param backupProperties
     *            Additional properties for the backup
     * @throws BackupAdminExtException
     *             Generic Exception for backup service
     */
    void backup(final Map<String, Object> backupProperties) throws BackupAdminExtException;

    /**
     * Determine if a backup is currently performed.
     * 
     * @return true if a backup is being made, false else
     */
    boolean isBackupRunning();

    /**
     * Registered backup strategy name. This function can be used to
     * differentiate the level of backup of a previous backup. The strategy
     * provides the level a backup has been made. It is recommended to save it.
     * 
     * @return the name of the current BackupStrategy or Null if no strategy
     *         available or a backup was never called
     */
    String getLastBackup();
}
