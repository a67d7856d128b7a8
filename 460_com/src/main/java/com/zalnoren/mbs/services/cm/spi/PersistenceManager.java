package com.zalnoren.mbs.services.cm.spi;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;

/**
 * Storage backend for configuration properties, keyed by pid. Read, write and delete failures are
 * reported as IOException.
 */
public interface PersistenceManager {
  /**
   * Tells whether a configuration is stored under pid. Unlike the other methods it declares no
   * IOException, so it cannot report a read failure as checked.
   */
  boolean exists(String pid);

  /**
   * Reads the properties of configuration identified by given pid.
   * 
   * @param pid identifier.pid of configuration to load
   * @return properties of given configuration
   * @throws IOException if reading fails
   */
  Dictionary<String, Object> load(String pid) throws IOException;

  /**
   * Reads the properties of all persisted configurations.
   * 
   * @return <code>java.util.Enumeration<java.util.Dictionary<String, Object>></code> properties of all persisted 
   * configurations
   * @throws IOException if reading fails
   */
  Enumeration<Dictionary<String, Object>> getDictionaries() throws IOException;
  
  /**
   * Stores the computed configuration.
   *  
   * @param pid unique identifier of configuration.
   * @param properties configuration properties to store
   * @throws IOException if writing fails
   */
  void store(String pid, Dictionary<String, Object> properties) throws IOException;
  
  /**
   * Deletes the specified persisted configuration.
   *  
   * @param pid unique identifier of configuration to delete
   * @throws IOException if deletion fails
   */
  void delete(String pid) throws IOException;
}
