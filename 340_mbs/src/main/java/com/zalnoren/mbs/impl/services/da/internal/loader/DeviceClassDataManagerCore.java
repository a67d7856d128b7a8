/*
 * Extends DeviceClassData with per-class property bookkeeping and a cache of DeviceClassInternal
 * objects keyed by device class name, each built on first request by createDeviceClassInternal.
 * deviceClassAdded has to run for a class before setDeviceClassProperty records anything for it,
 * and deviceClassRemoved clears both property maps and the cache entry. Calls about missing or
 * changed device classes go to the DeviceManager obtained from DACore, when there is one. Logging
 * calls go to the static LogInternal loading log. The three maps are plain HashMaps, and this
 * class takes no lock of its own when it touches them.
 */
package com.zalnoren.mbs.impl.services.da.internal.loader;

import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassData;
import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassInternal;
import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassLoader;
import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassProvider;
import com.zalnoren.mbs.impl.services.da.internal.ApiManager;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.osgi.framework.BundleContext;

public class DeviceClassDataManagerCore extends DeviceClassData {

  // Package for generated classes
  public static final String GENERATE_CLASSES_PACKAGE = "com.zalnoren.mbs.impl.services.da.common.loader.def.generate";

  public static final String GENERATE_CLASS = "com.zalnoren.mbs.impl.services.da.common.loader.def.generate.GenerateClass";

  /**
   * Supplies the FI helper for new DeviceClassInternal objects, the closed state and the current
   * DeviceManager.
   */
  private DACore da;

  /**
   * The name of the device class property is the key and its value is the
   * array set for that property.
   */
  private HashMap<String, String[]> propertyDC;

  /**
   * The key is the Device Class name and its value is the list with the
   * properties that are used in the device class
   */
  private HashMap<String, ArrayList<String>> dcProperties;

  /**
   * The device class internal objects by device class name.
   */
  private HashMap<String, DeviceClassInternal<DeviceClassDataManagerCore>> deviceClasses;

  public DeviceClassDataManagerCore(DACore da, BundleContext bc, Object monitorCtr, DeviceClassProvider deviceClassProvider) {
    super(bc, monitorCtr, deviceClassProvider);

    this.da = da;
    dcProperties = new HashMap<String, ArrayList<String>>(32);
    propertyDC = new HashMap<String, String[]>(16);
    deviceClasses = new HashMap<String, DeviceClassInternal<DeviceClassDataManagerCore>>(16);
  }

  public void addApiLoaders(ArrayList<ApiManager> apiManagers) {
    DeviceClassLoader dcLoader = getDeviceClassLoader();
    // Walks the list from the last index down to 0, so a size of 3 gives i = 2, 1, 0 and an empty
    // list adds nothing. Every manager's loaders are added to the one class loader returned by
    // getDeviceClassLoader.
    for (int i = apiManagers.size(); i-- > 0;) {
      // add all the Api loaders available in all ApiManagers
      dcLoader.addApiLoaders(apiManagers.get(i).getApiLoaderManager().getApiLoaders());
    }
  }

  /**
   * A cached object is returned as it is. Otherwise the interface is loaded through the device
   * class loader first, so a ClassNotFoundException leaves the cache unchanged, and the new object
   * is cached under dcName.
   */
  public DeviceClassInternal<DeviceClassDataManagerCore> createDeviceClassInternal(String dcName) throws java.lang.ClassNotFoundException {
    DeviceClassInternal<DeviceClassDataManagerCore> dcInternal = deviceClasses.get(dcName);
    if (dcInternal != null)
      return dcInternal;

    Class<?> dcInterface = getDeviceClassLoader().loadDeviceClass(dcName);
    dcInternal = new DeviceClassInternal<DeviceClassDataManagerCore>(this, da.getFIHelper(), dcInterface, dcName, LogInternal.log, LogInternal.DEVICES);
    deviceClasses.put(dcName, dcInternal);
    return dcInternal;
  }

  /**
   * When dcName is already cached, the cached object is returned and the dcInterface passed in is
   * ignored.
   */
  public DeviceClassInternal<DeviceClassDataManagerCore> createDeviceClassInternal(Class<?> dcInterface, String dcName) {
    DeviceClassInternal<DeviceClassDataManagerCore> dcInternal = deviceClasses.get(dcName);
    if (dcInternal != null)
      return dcInternal;

    dcInternal = new DeviceClassInternal<DeviceClassDataManagerCore>(this, da.getFIHelper(), dcInterface, dcName, LogInternal.log, LogInternal.DEVICES);
    deviceClasses.put(dcName, dcInternal);
    return dcInternal;
  }

  public DeviceClassInternal<DeviceClassDataManagerCore> getDeviceClassInternal(String dcName) {
    return deviceClasses.get(dcName);
  }

  // Methods overridden for additional management
  public void deviceClassAdded(String deviceClassName) {
    // Registers the class for property recording. A second call for the same name replaces the
    // list with an empty one.
    dcProperties.put(deviceClassName, new ArrayList<String>(5));
  }

  public void setDeviceClassProperty(String propertyName, String[] propertyType, String deviceClassName) {
    ArrayList<String> properties = dcProperties.get(deviceClassName);
    if (properties == null)
      // the device class is not registered
      return;

    // propertyDC is keyed by property name alone, so if two classes declare "level", the type
    // array from the later call is the one kept for both.
    properties.add(propertyName);
    propertyDC.put(propertyName, propertyType);
  }

  public String[] getPropertyDCArray(String propertyName) {
    return propertyDC.get(propertyName);
  }

  public void deviceClassRemoved(String deviceClass) {
    super.deviceClassRemoved(deviceClass);
    // ////////////////////////////////////////////////////////////
    // Remove all occurrences of the device class from other arrays
    // ////////////////////////////////////////////////////////////
    ArrayList<String> props = dcProperties.remove(deviceClass);
    // Every property name recorded for the removed class is also dropped from propertyDC, even
    // when another class registered the same name.
    for (String propertyName : props) {
      propertyDC.remove(propertyName);
    }

    // Removing the cache entry makes the next createDeviceClassInternal for this name build a new
    // object.
    deviceClasses.remove(deviceClass);
  }

  /**
   * Clears the superclass data first, then both property maps. The deviceClasses cache is left as
   * it is.
   */
  protected void clearData() {
    super.clearData();
    dcProperties.clear();
    propertyDC.clear();
  }

  public boolean isClosed() {
    return da.isClosed();
  }

  // Methods for SPI management
  public boolean hasMissingDeviceClasses() {
    // Returns false while DACore has no DeviceManager, so nothing is reported missing before one
    // exists.
    DeviceManager dm = da.getDeviceManager();
    return (dm != null) && dm.hasMissingDeviceClasses();
  }

  public void deviceClassesAvailable(String[] exportedPkgs, DeviceClassLoader deviceClassLoader) {
    // The notification is dropped when DACore has no DeviceManager.
    DeviceManager dm = da.getDeviceManager();
    if (dm != null)
      dm.deviceClassesAvailable(exportedPkgs, deviceClassLoader);
  }

  public void deviceClassesUnavailable(ArrayList<String> packages) {
    DeviceManager dm = da.getDeviceManager();
    if (dm != null)
      dm.deviceClassesUnavailable(packages);
  }

  public String getGenerateClassesPackage() {
    return GENERATE_CLASSES_PACKAGE;
  }

  // //////////////////////////////////
  // Logging methods
  // //////////////////////////////////

  public boolean getDebugLoading() {
    // These logging methods only forward to LogInternal, so their output follows the loading debug
    // flag kept there.
    return LogInternal.getDebugLoading();
  }

  public void debugLoading(String message) {
    LogInternal.debugLoading(message);
  }

  public void warningLoading(String message, Throwable t) {
    LogInternal.warningLoading(message, t);
  }

  public void errorLoading(String message, Throwable t) {
    LogInternal.errorLoading(message, t);
  }

}
