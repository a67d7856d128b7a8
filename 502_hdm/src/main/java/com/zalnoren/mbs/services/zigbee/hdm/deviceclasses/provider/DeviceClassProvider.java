package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider;

import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;

import java.util.Map;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * <p>
 * The implementations of this interface are used from the Home Device Manager to get device classes present in this
 * implementation and the device class objects for home devices.
 * </p>
 * 
 */
@ConsumerType
public interface DeviceClassProvider {
  /**
   * Key in the cluster descriptor map passed to getDeviceClassMatch, holding the endpoint's
   * profile id.
   */
  public static final String PROPERTY_PROFILE_ID          = "profileId";

  public static final String PROPERTY_DEVICE_ID           = "deviceId";

  /**
   * Same string as DeviceClassConfiguration.CLUSTER_ID, so one map key serves both matching and
   * reporting configuration.
   */
  public static final String PROPERTY_CLUSTER_ID          = "clusterId";

  /**
   * Input and output cluster lists of the endpoint; which of them a class inspects depends on the
   * cluster type it serves.
   */
  public static final String PROPERTY_INPUT_CLUSTERS      = "inputClusters";

  public static final String PROPERTY_OUTPUT_CLUSTERS     = "outputClusters";

  public static final String PROPERTY_ENDPOINT_NUMBER     = "endpointNumber";

  /**
   * Value is CLUSTER_TYPE_SERVER or CLUSTER_TYPE_CLIENT.
   */
  public static final String PROPERTY_CLUSTER_TYPE        = "clusterType";

  public static final String PROPERTY_MANUFACTURER_CODE   = "manufacturerCode";

  /**
   * Either a device id or ROOT_TARGET_DEVICE_ID, which selects the root device rather than a
   * child.
   */
  public static final String PROPERTY_TARGET_DEVICE_ID    = "targetDeviceId";

  /**
   * Reserved value of PROPERTY_TARGET_DEVICE_ID; it must not collide with any real device id
   * string.
   */
  public static final String ROOT_TARGET_DEVICE_ID        = "root";
  
  /**
   * The only two values given for PROPERTY_CLUSTER_TYPE; comparisons are by exact, case-sensitive
   * string.
   */
  public static final String CLUSTER_TYPE_SERVER          = "server";

  /**
   * Client side of a cluster, which corresponds to the output cluster list.
   */
  public static final String CLUSTER_TYPE_CLIENT          = "client";

  /**
   * Retrieves all device classes from this implementation.
   * 
   * @return the device class strings for this implementation.
   */
  public String[] getDeviceClasses();

  /**
   * Retrieves all device class object types of a device class
   * from this implementation.
   * 
   * @param deviceClassName
   *          the name of the device class.
   * @return the device class object types of the device class.
   */
  public String[] getDeviceClassTypes(String deviceClassName);

  /**
   * Retrieves the matches of descriptor of a zigbee device. Matches can be describes by a combination of
   * device class name and details.
   * 
   * @param clusterDescriptor
   *          properties describing the endpoint or cluster to match.
   * @param zigBeeDevice
   *          the ZigBee device.
   * @return the matches of the descriptor.
   */
  public DeviceClassMatch[] getDeviceClassMatch(Map clusterDescriptor, ZigBeeDevice zigBeeDevice);
  
  /**
   * Retrieves the device class as instance of
   * {@link com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi DeviceClassObjectSpi}.
   * There may be different device class objects for the same device class.
   * 
   * @param homeDevice
   *          the home device the device class object is for.
   * @param deviceClassName
   *          device class human readable name
   * @param deviceClassType
   *          type of device class object
   * @param connectionProperties
   *          properties to find the exact device class.
   * @return the definition of the device class as {@link com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi DeviceClassObjectSpi}.
   */
  public DeviceClassObjectSpiAccess getDeviceClassObject(HomeDeviceSpiAccess homeDevice, String deviceClassName, String deviceClassType,
      Map connectionProperties);

  /**
   * Sets the HomeDeviceAdminSpiAccess service. This is expected to be called by the Home Device Manager.
   * 
   * @param homeDeviceAdmin the admin service used in communicating between the DeviceClasses and Home Device Manager.
   */
  public void setHomeDeviceAdminSpiAccess(HomeDeviceAdminSpiAccess homeDeviceAdmin);
}
