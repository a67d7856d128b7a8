package com.zalnoren.mbs.impl.services.zigbee.hdm.adapter;

import com.zalnoren.mbs.impl.services.zigbee.hdm.deviceclasses.provider.DeviceClassProviderTracker;
import com.zalnoren.mbs.services.hdm.ProtocolAdapterInfo;

import java.util.Map;

/**
 * This class represents the ZigBee Home Protocol Information, containing information about device classes,
 * properties, operations, minimal polling interval, etc.
 */
public class ZigBeeHomeProtocolInfo implements ProtocolAdapterInfo {
  /**
   * Lower bound for polling, in milliseconds: 1000 ms, so no device is polled more than once per
   * second.
   */
  private static final long POLLING_INTERVAL = 1000;
  
  private final ZigBeeProtocolProperties zigBeeProps = new ZigBeeProtocolProperties();
  
  private final String version;
  
  private final DeviceClassProviderTracker providerTracker;
  
  public ZigBeeHomeProtocolInfo(String version, DeviceClassProviderTracker providerTracker) {
    this.providerTracker = providerTracker;
    this.version = version;
  }
  
  /**
   * @return The Home Device Protocol Adapter name.
   */
  public String getName() {
    return "ZigBee";
  }
  
  /**
   * @return Returns the minimal polling interval for all devices, in milliseconds.
   */
  public long getMinimalPollingInterval() {
    return POLLING_INTERVAL;
  }
  
  /**
   * @return the supported device classes, as reported by the device class provider tracker.
   */
  public String[] getDeviceClasses() {
    return providerTracker.getDeviceClasses();
  }
  
  /**
   * @param deviceClass
   *          the HDC name.
   * 
   * @return the types (sub devices) available for given HDC.
   */
  public String[] getDeviceClassTypes(String deviceClass) {
    // A null device class yields null without consulting the tracker.
    if (deviceClass == null) {
      return null;
    }
    return providerTracker.getDeviceClassTypes(deviceClass);
  }
  
  /**
   * @return Supported operations for this adapter.
   */
  public int getOperations() {
    // Operation set is a fixed bit mask defined by ProtocolAdapterInfo.
    return 28;
  }
  
  /**
   * @param deviceClass
   *          the HDC name or null for the Adapter.
   * 
   * @return The adapter properties constants, or null for a device class.
   */
  public Map getProperties(String deviceClass) {
    // Only the adapter itself (null device class) has properties; every named device class gets
    // null.
    if (deviceClass == null) {
      return zigBeeProps.getProperties();
    }
    return null;
  }
  
  /**
   * @param propName
   *          the property name (constant).
   * 
   * @return The property metadata.
   */
  public Map getPropertyMetaData(String propName) {
    return zigBeeProps.getPropertyMetaData(propName);
  }
  
  /**
   * @return Returns the version of the protocol.
   */
  public String getVersion() {
    return version;
  }
}
