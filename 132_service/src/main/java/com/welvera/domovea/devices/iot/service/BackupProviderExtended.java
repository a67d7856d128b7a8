package com.welvera.domovea.devices.iot.service;

import com.zalnoren.mbs.services.backup.BackupProvider;

/**
 * Extends BackupProvider service to tell other bundles if a backup configuration file will exist after restart.
 */
public interface BackupProviderExtended extends BackupProvider {
    /**
     * Tell if a backup configuration file will exist after restart.
     *
     * @return true if a backup configuration file will exist after restart.
     */
    boolean hasBackupFile();

    /**
     * Reset the flag telling if a backup configuration file will exist after restart.
     */
    void resetHasBackupFile();
}
