/*
 * Declares a storage contract for Configuration objects: set up storage, store, delete, generate
 * PIDs and close.
 */
package com.zalnoren.mbs.impl.services.cm.util;

import java.io.IOException;

import org.osgi.service.cm.Configuration;

/**
 * Common interface for a permanent configuration storage.
 */
public interface ConfigurationStorage {
  
  public static final byte STATE    = 1;  
  public static final byte LOCATION = 2;
  public static final byte PROPS    = 4;
  
  /**
   * The flags are separate bits that combine with OR, so STORE_ALL is 1 | 2 | 4 = 7.
   */
  public static final byte STORE_ALL = (byte) (STATE | LOCATION | PROPS);
  
  public void ensureStorageInit() throws IOException;
  
  public void deleteConfiguration(Configuration config) throws IOException;
  
  public String generateNextPID() throws IOException;
  
  public void storeConfiguration(Configuration config) throws IOException;
  
  /**
   * The flag is a bitmask built from the constants above.
   */
  public void storeConfiguration(Configuration config, byte flag) throws IOException;
  
  public void close();
    
}
