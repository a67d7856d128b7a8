package com.zalnoren.mbs.services.cm.util;

import java.io.IOException;

import org.osgi.service.cm.Configuration;

/**
 * Defines the interface which must be implemented for CM persistent storage.
 */
public  interface ConfigurationStorage {

  /**
   * Flag indicates ConfigurationStorage that configuration state was changed and must be saved in database
   */
  public static final byte STATE = 1;
  /**
   * Flag indicates ConfigurationStorage that configuration location was changed and must be saved in database
   */
  public static final byte LOCATION = 2;

  /**
   * Flag indicates ConfigurationStorage that configuration properties was changed and must be saved in database
   */
  public static final byte PROPS = 4;

  /**
   * Flag represent all flags together
   */
  public static final byte STORE_ALL = STATE | LOCATION | PROPS;

  /**
   * Ensures the storage is properly initialized.
   */
  void ensureStorageInit() throws IOException;
  /**
   * Deletes the associated configuration from the storage.
   *
   * @param c The Configuration object to delete.
   */
  void deleteConfiguration(Configuration c) throws IOException;
  /**
   * Generate new PID which is unique for the storage.
   */
  String generateNextPID() throws IOException;
  /**
   * Store the configuration to storage.
   *
   * @param c The configuration to store.
   */
  void storeConfiguration(Configuration c) throws IOException;

  /**
   * Store specific information about configuration.
   * @param c The configuration to store.
   * @param flags - defines which information will be stored into storage. @see STATE, LOCATION, PROPS
   */
  void storeConfiguration(Configuration c, byte flags) throws IOException;
  /**
   * Close the storage
   */
  void close();
}
