package com.zalnoren.mbs.impl.services.kitmanager;

import java.io.IOException;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;

/**
 * Persistent store of the kit manager's installed scripts and their child scripts.
 */
interface DataStore {

  /**
   * Initializes the store.
   *
   * @param bc the bundle context
   * @throws IOException if the store cannot be opened
   */
  void init(BundleContext bc) throws IOException;

  /**
   * Releases the store.
   */
  void close();

  /**
   * Loads the stored data.
   *
   * @return two tables: the scripts by location, and the child script locations by location
   * @throws IOException if reading fails
   */
  Hashtable[] loadData() throws IOException;

  /**
   * Stores the data.
   *
   * @param scripts the scripts by location
   * @param children the child script locations by location
   * @throws IOException if writing fails
   */
  void saveData(Hashtable scripts, Hashtable children) throws IOException;
}
