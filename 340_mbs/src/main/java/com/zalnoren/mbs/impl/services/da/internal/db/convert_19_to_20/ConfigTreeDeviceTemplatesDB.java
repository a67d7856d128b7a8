package com.zalnoren.mbs.impl.services.da.internal.db.convert_19_to_20;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.io.IOException;

/**
 * Simplified access to the Configuration Tree Device Templates database, reading only
 * the version parameter of a Device Template by its name (DeviceTemplate uid).
 */
public class ConfigTreeDeviceTemplatesDB {
  
  /**
   * This database is optional; when it is absent every template version falls back to 1.
   */
  private static final String CUSTOM_DB = "configtree.devicetemplates";
  private static final String[] VERSION_PATH = { "DeviceTemplates", null, "props", "version" };
  
  private DBManager dbManager;
  private DB db;
  
  public ConfigTreeDeviceTemplatesDB(DBManager dbManager) {
    this.dbManager = dbManager;
  }
  
  /**
   * Leaves db null when no custom databases are listed or none has this alias.
   */
  public void open() throws IOException { 
    String[] aliases = dbManager.listCustomDBAliases();
    if (aliases == null) {
      return; // the 'configtree.devicetemplates' does not exist
    }
    
    for (String aliase : aliases) {
      if (aliase.equals(CUSTOM_DB)) { // check if there is such configtree.device templates db
        db = dbManager.getCustomDB(CUSTOM_DB);
        return;
      }
    }
  }
  
  /**
   * Releases the database only if open() obtained it.
   */
  public void close() throws IOException { 
    if (db != null) { // if it was opened
      dbManager.ungetCustomDB(CUSTOM_DB);
    }
  }
  
  /**
   * Returns an existing version parameter of a Device Template or 1 as default. 
   */
  public int getVersion(String name) throws IOException {
    // Shares one static path array, so concurrent calls would overwrite each other's name.
    VERSION_PATH[1] = name;
    // Assumes the stored value is an Integer; any other type throws ClassCastException.
    return db != null && db.isPresent(VERSION_PATH) ? (Integer) db.getValue(VERSION_PATH) : 1;
  }
}
