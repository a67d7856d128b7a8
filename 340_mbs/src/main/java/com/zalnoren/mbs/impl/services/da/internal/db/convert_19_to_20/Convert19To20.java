/*
 * Upgrades the database from version 19 to 20 by giving a version to each HDM_API device
 * configuration ID whose version is 0. The version comes from the same-named template in
 * configtree.devicetemplates, or is 1 when that is absent. The template database is opened before
 * convertDevices, because convertConfigurationID reads it, and closed after the version is set.
 * The old Devices tree is replaced only when at least one ID changed.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.convert_19_to_20;

import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.db.ConvertDB;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.configs.ConfigID15;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.configs.ConfigIDImpl15;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices.ExternalizableHomeDevice17;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.io.IOException;

public class Convert19To20 extends ConvertDB {

  private static final String         HDM_API         = "HDM_API";
  private static final String         DEVICES         = "Devices";
  
  private static final String[]       PATH_HDM_API    = { "HDM", HDM_API };
  private static final String[]       PATH_HDM_API_DEVICES    = { "HDM", HDM_API, DEVICES };
  private static final String[]       PATH_HDM_API_DEVICE = { "HDM", HDM_API, DEVICES, null };
  
  private DBManager                   dbManager;
  private ConfigTreeDeviceTemplatesDB configTreeDB;
  
  private DAPropertyManager           daPropertyManager;
  
  public Convert19To20(DBManager dbManager, DAPropertyManager daPropertyManager) {
    this.dbManager = dbManager;
    this.daPropertyManager = daPropertyManager;
  }

  @Override
  protected void convertDB(DB db) throws IOException {
    configTreeDB = new ConfigTreeDeviceTemplatesDB(dbManager);
    configTreeDB.open();
    boolean isDeviceConverted = convertDevices(db);
    // When no ID changed, HDM/HDM_API/Devices keeps its original records and the copies under the
    // conversion path are not moved.
    if (isDeviceConverted) {
      // Delete HDM/HDM_API/Devices tree.
      db.delete(PATH_HDM_API_DEVICES);
      convertPath_4[2] = HDM_API;
      convertPath_4[3] = DEVICES;
      db.move(convertPath_4, PATH_HDM_API);
    }
    setDBVersion(db, 20);
    configTreeDB.close();
  }
  
  private boolean convertDevices(DB db) throws IOException {
    String[] initialUID = db.list(PATH_HDM_API_DEVICES, (byte) 2);
    int n = initialUID.length;
    if (n == 0) {
      return false;
    }
    
    // Both holders use the version 17 type because the change lies only inside the configuration
    // ID.
    ExternalizableHomeDevice17 extHomeDevice19 = new ExternalizableHomeDevice17(daPropertyManager);
    ExternalizableHomeDevice17 extHomeDevice20 = new ExternalizableHomeDevice17(daPropertyManager);
    
    convertPath_5[2] = HDM_API;
    convertPath_5[3] = DEVICES;
    
    boolean isDeviceConverted = false;
    for (int i = 0; i < n; i++) {
      PATH_HDM_API_DEVICE[3] = initialUID[i];
      db.getValue(PATH_HDM_API_DEVICE, extHomeDevice19);
      
      // The right side of |= is always evaluated, so every device is still converted and stored,
      // and the result is true if any single device changed.
      isDeviceConverted |= convertDevice(extHomeDevice19, extHomeDevice20);
      
      convertPath_5[4] = initialUID[i];
      db.setValue(convertPath_5, extHomeDevice20, (byte) 20);
    }
    return isDeviceConverted;
  }

  /**
   * A null ID passes through as unchanged; otherwise the device counts as converted only when a
   * new ID object comes back, which is checked by reference.
   */
  private boolean convertDevice(ExternalizableHomeDevice17 extHomeDevice19, ExternalizableHomeDevice17 extHomeDevice20) throws IOException {
    String uid = extHomeDevice19.getUID();
    DAPropertyArray<String> apiProperties = extHomeDevice19.getApiProperties();
    ConfigID15 configID19 = extHomeDevice19.getConfigurationID();
    
    boolean isConverted;
    ConfigID15 configID20;
    if (configID19 == null) {
      isConverted = false;
      configID20 = null;
    } else {
      configID20 = convertConfigurationID(configID19);
      isConverted = (configID20 != configID19);
    }

    extHomeDevice20.set(uid, apiProperties, configID20);
    return isConverted;
  }

  /**
   * A non-zero version returns the same instance, meaning no change. For example, (T, 0) with
   * template T at version 3 becomes (T, 3), and with no template it becomes (T, 1).
   */
  private ConfigID15 convertConfigurationID(ConfigID15 configID19) throws IOException {
    int version = configID19.getVersion();
    if (version != 0) {
      // already has a version
      return configID19;
    }
    
    // Take the version from the Device Template with the same name
    String name = configID19.getName();
    version = configTreeDB.getVersion(name);
    return new ConfigIDImpl15(name, version);
  }
}
