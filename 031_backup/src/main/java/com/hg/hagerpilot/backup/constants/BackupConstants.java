/*
 * Defines the event topic strings for the start and the successful or failed end of backup and
 * restore runs. Each topic is a shared framework event prefix followed by a bare state name, and
 * the bare names are also kept as separate constants.
 */
package com.hg.hagerpilot.backup.constants;

/**
 * Holder class for backup. Contains constants used for subscription to event broker.
 */
public class BackupConstants {
  
  /**
   * Private constructor so the holder is never instantiated, since every member is static.
   */
  private BackupConstants() {
    
  }

  /**
   * Every topic is this prefix plus a state name, e.g. BACKUP_STARTED gives
   * org/osgi/framework/FrameworkEvent/BACKUP_STARTED, so changing the prefix changes all six
   * topics.
   */
  public static final String PREFIX_TOPICS_FRAMEWORK_ZALNOREN = "org/osgi/framework/FrameworkEvent/";
  
  public static final String BACKUP_STARTED = "BACKUP_STARTED";
  public static final String TOPIC_ZALNOREN_BACKUP_STARTED = PREFIX_TOPICS_FRAMEWORK_ZALNOREN + BACKUP_STARTED;
  
  public static final String BACKUP_FINISHED_OK = "BACKUP_FINISHED_OK";
  public static final String TOPIC_ZALNOREN_BACKUP_FINISHED_OK = PREFIX_TOPICS_FRAMEWORK_ZALNOREN + BACKUP_FINISHED_OK;
  
  public static final String BACKUP_FINISHED_ERROR = "BACKUP_FINISHED_ERROR";
  public static final String TOPIC_ZALNOREN_BACKUP_FINISHED_ERROR = PREFIX_TOPICS_FRAMEWORK_ZALNOREN + BACKUP_FINISHED_ERROR;
  
  public static final String RESTORE_STARTED = "RESTORE_STARTED";
  public static final String TOPIC_ZALNOREN_RESTORE_STARTED = PREFIX_TOPICS_FRAMEWORK_ZALNOREN + RESTORE_STARTED;
  
  public static final String RESTORE_FINISHED_OK = "RESTORE_FINISHED_OK";
  public static final String TOPIC_ZALNOREN_RESTORE_FINISHED_OK = PREFIX_TOPICS_FRAMEWORK_ZALNOREN + RESTORE_FINISHED_OK;
  
  public static final String RESTORE_FINISHED_ERROR = "RESTORE_FINISHED_ERROR";
  public static final String TOPIC_ZALNOREN_RESTORE_FINISHED_ERROR = PREFIX_TOPICS_FRAMEWORK_ZALNOREN + RESTORE_FINISHED_ERROR;
}
