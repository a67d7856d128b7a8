/*
 * Migrates the HDM part of a DB from version 14 to version 15 format. convertDB first reads each
 * device under HDM/Devices and each configuration under HDM/Configuration, including the
 * Fail/Devices and Invalid/Devices subtrees. It writes each one in version 15 form to paths built
 * in the convertPath arrays inherited from ConvertDB. It then deletes the old subtrees, moves the
 * converted ones under HDM and stamps version 15. Device configuration groups become
 * ConfigIDImpl15 values, and configuration trees are rebuilt recursively. The static path arrays
 * and the convertPath arrays are shared buffers whose last elements are overwritten for each
 * record, so calls must run one at a time.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.convert_14_to_15;

import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassLoader;
import com.zalnoren.mbs.impl.services.da.internal.db.ConvertDB;
import com.zalnoren.mbs.impl.services.da.internal.db.DBUtil;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.configs.ConfigIDImpl15;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.configs.ConfigurationRetryImpl9;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.configs.ExternalizableHomeDeviceConfiguration14;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.configs.ExternalizableHomeDeviceConfiguration15;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.configs.HomeDeviceConfigurationImpl15;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.configs.HomeDeviceConfigurationImpl9;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices.ExternalizableDCOPool14;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices.ExternalizableDCOPropertyPool14;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices.ExternalizableDevice14;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices.ExternalizableDevice15;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.HDMPropertyManager9;
import com.zalnoren.mbs.services.db.DB;

import java.io.IOException;

public class Convert14To15 extends ConvertDB {

  /**
   * Segment names used in the source paths below and written into element 2, 3 or 4 of the
   * convertPath arrays to pick the target subtree.
   */
  private static final String DEVICES = "Devices";
  private static final String CONFIGURATION = "Configuration";
  private static final String FAIL = "Fail";
  private static final String INVALID = "Invalid";

  // HDM path
  private static final String[] PATH_ROOT = {"HDM"};
  // HDM/Devices path
  private static final String[] PATH_DEVICES = {"HDM", DEVICES};
  // HDM/Devices/[UID] path
  private static final String[] PATH_DEVICE = {"HDM", DEVICES, null};

  // HDM/Configuration path
  private static final String[] PATH_CONFIGS = {"HDM", CONFIGURATION};
  // HDM/Configuration/[UID] path
  private static final String[] PATH_CONFIG = {"HDM", CONFIGURATION, null};

  // HDM/Configuration/Fail/Devices path
  private static final String[] PATH_FAIL_CONFIGS = {"HDM", CONFIGURATION, FAIL, DEVICES};
  // HDM/Configuration/Fail/Devices/[UID] path
  private static final String[] PATH_FAIL_CONFIG = {"HDM", CONFIGURATION, FAIL, DEVICES, null};

  // HDM/Configuration/Invalid/Devices path
  private static final String[] PATH_INVALID_CONFIGS = {"HDM", CONFIGURATION, INVALID, DEVICES};
  // HDM/Configuration/Invalid/Devices/[UID] path
  private static final String[] PATH_INVALID_CONFIG = {"HDM", CONFIGURATION, INVALID, DEVICES, null};
  
  /**
   * Passed unchanged to every ExternalizableDevice14 and ExternalizableDevice15 that
   * convertDevices creates.
   */
  private HDMPropertyManager9 propertyManager;
  
  private ExternalizableDCOPool14 dcoPool14;
  private ExternalizableDCOPropertyPool14 dcoPropertyPool14;
  
  /**
   * Handed to the ExternalizableHomeDeviceConfiguration15 writer used for all configurations.
   */
  private DeviceClassLoader deviceClassLoader;

  
  public Convert14To15(HDMPropertyManager9 propertyManager, 
		  ExternalizableDCOPool14 dcoPool14, 
		  ExternalizableDCOPropertyPool14 dcoPropertyPool14,
		  DeviceClassLoader deviceClassLoader) {
	  this.propertyManager = propertyManager;
	  
	  this.dcoPool14 = dcoPool14;
	  this.dcoPropertyPool14 = dcoPropertyPool14;
	  
	  this.deviceClassLoader = deviceClassLoader;
  }

  @Override
  protected void convertDB(DB db) throws IOException {
    // Both conversions run before any deletion because they read from HDM/Devices and
    // HDM/Configuration, which are deleted below.
    boolean hasDevices = convertDevices(db);
    boolean hasConfigurations = convertConfigurations(db);

    // The old subtree is deleted even when it is empty. The converted tree at convertPath_3 is
    // moved under HDM only if at least one record was written, so an empty Devices node is not
    // recreated.
    db.delete(PATH_DEVICES);
    if (hasDevices) {
      convertPath_3[2] = DEVICES;
      db.move(convertPath_3, PATH_ROOT);
    }

    db.delete(PATH_CONFIGS);
    if (hasConfigurations) {
      convertPath_3[2] = CONFIGURATION;
      db.move(convertPath_3, PATH_ROOT);
    }
    // Reached only if every step above succeeded; an IOException earlier propagates and leaves the
    // stored version unchanged.
    setDBVersion(db, 15);
  }

  private boolean convertDevices(DB db) throws IOException {
    String[] uid = db.list(PATH_DEVICES, (byte) 2);
    int n = uid.length;

    // One reader object and one writer object are reused for all devices: each getValue refills
    // extDevice14, and convertDevice resets extDevice15 through set.
    ExternalizableDevice14 extDevice14 = new ExternalizableDevice14(propertyManager, dcoPool14, dcoPropertyPool14);
    ExternalizableDevice15 extDevice15 = new ExternalizableDevice15(propertyManager, dcoPool14, dcoPropertyPool14);
    convertPath_4[2] = DEVICES;

    for (int i = 0; i < n; i++) {
      // Fills the null UID slot to read from HDM/Devices/<uid>. Element 3 of convertPath_4 gets
      // the same UID so the converted record keeps its key.
      PATH_DEVICE[2] = uid[i];
      db.getValue(PATH_DEVICE, extDevice14);
      convertDevice(extDevice14, extDevice15);

      // put read device in target data base.
      convertPath_4[3] = uid[i];
      db.setValue(convertPath_4, extDevice15, (byte) 20);

      // copy external objects.
      DBUtil.copy(db, PATH_DEVICE, convertPath_4);
    }

    // Example: when HDM/Devices lists no UIDs, the loop is skipped and false is returned, so
    // convertDB moves nothing back.
    return n > 0;
  }

  /**
   * Copies a version 14 device field for field, except its configuration group. A group name g
   * becomes ConfigIDImpl15(g, 0), and a null group stays null instead of producing an ID.
   */
  private static void convertDevice(ExternalizableDevice14 device14, ExternalizableDevice15 device15) {
    String configGroup14 = device14.getConfigurationGroup();
    ConfigIDImpl15 configurationID = configGroup14 == null ? null : new ConfigIDImpl15(configGroup14, 0);

    device15.set(device14.getInitialUID(),
        device14.getAdapterName(),
        device14.isAddedByUser(),
        device14.getTimestampAdded(),
        device14.getUserName(),
        device14.getSpiName(),
        device14.getUserVendor(),
        device14.getSpiVendor(),
        device14.getUserVersion(),
        device14.getSpiVersion(),
        device14.getUserType(),
        device14.getSpiType(),
        device14.getUserProperties(),
        device14.getSpiProperties(),
        device14.getAddingProperties(),
        device14.getParentInitialUID(),
        device14.getChildInitialUIDs(),
        configurationID,
        device14.getDCO());

  }

  private boolean convertConfigurations(DB db) throws IOException {
    String[] uid = db.list(PATH_CONFIGS, (byte) 2);
    int n = uid.length;
    // Returns early, leaving convertPath_4 untouched, when HDM/Configuration has no children.
    if (n == 0) return false;
    convertPath_4[2] = CONFIGURATION;

    // As with devices, one reader and one writer are reused for every entry, including those in
    // the Fail and Invalid subtrees.
    ExternalizableHomeDeviceConfiguration14 config14 = new ExternalizableHomeDeviceConfiguration14();
    ExternalizableHomeDeviceConfiguration15 config15 = new ExternalizableHomeDeviceConfiguration15(deviceClassLoader);

    boolean hasConfiguration = false;
    for (int i = 0; i < n; i++) {
      // Fail and Invalid are subtrees, not configurations. They are written through convertPath_6
      // and only add to the result, so a Configuration node holding just an empty Fail subtree
      // yields false.
      if (uid[i].equals(FAIL)) {
        hasConfiguration |= convertFailConfigurations(db, config14, config15);
      } else if (uid[i].equals(INVALID)) {
        hasConfiguration |= convertInvalidConfigurations(db, config14, config15);
      } else {
        PATH_CONFIG[2] = uid[i];
        db.getValue(PATH_CONFIG, config14);
        config15.setConfiguration(convertConfiguration(config14.getConfiguration()));
        convertPath_4[3] = uid[i];
        db.setValue(convertPath_4, config15, (byte) 20);
        hasConfiguration = true;
      }
    }

    return hasConfiguration;
  }


  /**
   * Converts each entry under HDM/Configuration/Fail/Devices into convertPath_6 with elements 2 to
   * 5 set to Configuration, Fail, Devices and the UID. Returns false only when that list is empty.
   */
  private static boolean convertFailConfigurations(DB db,
                                            ExternalizableHomeDeviceConfiguration14 config14,
                                            ExternalizableHomeDeviceConfiguration15 config15)
          throws IOException
  {
    String[] uid = db.list(PATH_FAIL_CONFIGS, (byte) 2);
    int n = uid.length;
    if (n == 0) return false;
    // Elements 2 to 4 are set again on each call because convertInvalidConfigurations shares
    // convertPath_6 and puts a different value in element 3.
    convertPath_6[2] = CONFIGURATION;
    convertPath_6[3] = FAIL;
    convertPath_6[4] = DEVICES;

    for (int i = 0; i < n; i++) {
      PATH_FAIL_CONFIG[4] = uid[i];
      db.getValue(PATH_FAIL_CONFIG, config14);
      config15.setConfiguration(convertConfiguration(config14.getConfiguration()));
      convertPath_6[5] = uid[i];
      db.setValue(convertPath_6, config15, (byte) 20);
    }

    return true;
  }


  /**
   * Works like convertFailConfigurations, but for the Invalid/Devices subtree, reusing the
   * caller's config14 and config15 objects.
   */
  private static boolean convertInvalidConfigurations(DB db,
                                                 ExternalizableHomeDeviceConfiguration14 config14,
                                                 ExternalizableHomeDeviceConfiguration15 config15)
          throws IOException
  {
    String[] uid = db.list(PATH_INVALID_CONFIGS, (byte) 2);
    int n = uid.length;
    if (n == 0) return false;
    convertPath_6[2] = CONFIGURATION;
    convertPath_6[3] = INVALID;
    convertPath_6[4] = DEVICES;

    for (int i = 0; i < n; i++) {
      PATH_INVALID_CONFIG[4] = uid[i];
      db.getValue(PATH_INVALID_CONFIG, config14);
      config15.setConfiguration(convertConfiguration(config14.getConfiguration()));
      convertPath_6[5] = uid[i];
      db.setValue(convertPath_6, config15, (byte) 20);
    }

    return true;
  }

  /**
   * Builds the root ID from the configuration's own name, with 0 as the second argument, and
   * converts the whole tree under it.
   */
  private static HomeDeviceConfigurationImpl15 convertConfiguration(HomeDeviceConfigurationImpl9 config9) {
    ConfigIDImpl15 configID = new ConfigIDImpl15(config9.getConfigurationName(), 0);
    return convertConfiguration(configID, config9);
  }

  /**
   * Recursively rebuilds a version 9 configuration as version 15. The same configID is passed to
   * every descendant, so a root named A with two children gives three configurations, all
   * initialised with ConfigIDImpl15(A, 0).
   */
  private static HomeDeviceConfigurationImpl15 convertConfiguration(ConfigIDImpl15 configID,
                                                                   HomeDeviceConfigurationImpl9 config9) {
    HomeDeviceConfigurationImpl15 config15 = new HomeDeviceConfigurationImpl15();
    config15.init(configID);
    config15.setConfigurationData(config9.getConfigurationData());
    // Data and retry are moved, not shared: each field is cleared on the version 9 object after it
    // is handed over, so the tree loaded into config14 loses them.
    config9.setConfigurationData(null);
    // A retry object of any other type than ConfigurationRetryImpl9 makes this cast throw
    // ClassCastException.
    config15.setConfigurationRetry((ConfigurationRetryImpl9) config9.getConfigurationRetry());
    config9.setConfigurationRetry(null);

    HomeDeviceConfigurationImpl9[] childConfig9 = (HomeDeviceConfigurationImpl9[]) config9.getChildConfigurations();
    // A null child array leaves config15 without child arrays. Otherwise the arrays are sized
    // first, and each converted child is stored at its original index i.
    if (childConfig9 != null) {
      int size = childConfig9.length;
      config15.createEmptyChildArrays(size);
      for (int i = 0; i < size; i++) {
        config15.addChildConfiguration(convertConfiguration(configID, childConfig9[i]), i);
      }
    }

    return config15;
  }

}
