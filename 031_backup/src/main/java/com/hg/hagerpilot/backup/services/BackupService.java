/*
 * Declares operations to create, list and restore backups and to ask whether a backup or restore
 * is in progress. All of them except the two status queries can throw BackupServiceException.
 */
package com.hg.hagerpilot.backup.services;

import com.hg.hagerpilot.backup.descriptors.BackupDescriptor;
import com.hg.hagerpilot.backup.exceptions.BackupServiceException;

import java.util.List;

public interface BackupService {
  
  /**
   * Starts the backup procedure.
   * 
   * @throws BackupServiceException
   */
  public String backup() throws BackupServiceException;

  public void updateRestorePoint() throws BackupServiceException;

  public void createHandoverPoint() throws BackupServiceException;

  public List<BackupDescriptor> getBackups() throws BackupServiceException;

  public void restoreResourceBackup(String uidResource) throws BackupServiceException;

  /**
   * Neither status query declares a checked exception, so callers can poll them without handling
   * BackupServiceException.
   */
  public boolean isBackupRunning();

  public boolean isRestoreRunning();
}
