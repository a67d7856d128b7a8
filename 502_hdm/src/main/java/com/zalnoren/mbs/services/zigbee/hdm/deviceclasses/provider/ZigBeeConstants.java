package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider;

import org.osgi.annotation.versioning.ProviderType;

/**
 * <p>
 * This interface contains common ZigBee constants for HomeDeviceSpi implementations
 * used by Home Device Manager.
 * </p>
 * 
 */
@ProviderType
public interface ZigBeeConstants {
  /**
   * The protocol name of ZigBee home automation standard.
   */
  public static final String PROTOCOL_NAME                      = "ZigBee";

  /**
   * The device type attribute for coordinators.
   */
  public static final String DEVICE_TYPE_COORDINATOR            = "Controller";

  /**
   * The device type attribute for routers.
   */
  public static final String DEVICE_TYPE_ROUTER                 = "Router";

  /**
   * The device type attribute for end devices.
   */
  public static final String DEVICE_TYPE_END_DEVICE             = "End Device";

  /**
   * The IEEE address of the zigbee device.
   */
  public static final String IEEE_ADDRESS                       = "ieee.address";

  /**
   * The network address of the zigbee device.
   */
  public static final String NWK_ADDRESS                        = "nwk.address";

  /**
   * The name of the port to which the ZigBee device is connected, for example "/dev/ttyUSB0" on Linux
   * or "COM1" on Windows.
   */
  public static final String CONNECTION_COMM_PORT               = "connection.comm.port";

  /**
   * Connection name - the name of the (ZigBee) device, set by the user.
   */
  public static final String CONNECTION_FRIENDLY_NAME           = "connection.friendly.name";

  /**
   * The baud rate that the bridge should use to communicate with the Zigbee stick.
   */
  public static final String CONNECTION_BAUD_RATE               = "connection.baud.rate";

  /**
   * The PAN ID used by the Coordinator device of the ZigBee network.
   */
  public static final String CONNECTION_PAN_ID                  = "connection.pan.id";

  /**
   * The IEEE channel which is used for wireless communication. 
   */
  public static final String CONNECTION_CHANNEL                 = "connection.channel";

  /**
   * The active endpoint of the zigbee device.
   */
  public static final String ACTIVE_EP                          = "active.endpoint";

  /**
   * The profile id of the zigbee device.
   */
  public static final String PROFILE_ID                         = "profile.id";

  /**
   * The profile name of the zigbee device.
   */
  public static final String PROFILE_NAME                       = "profile.name";

  /**
   * The device id of the zigbee device.
   */
  public static final String DEVICE_ID                          = "device.id";

  /**
   * The device name of the zigbee device.
   */
  public static final String DEVICE_NAME                        = "device.name";

  /**
   * The cluster id of the zigbee device.
   */
  public static final String CLUSTER_ID                         = "cluster.id";

  /**
   * The attribute id of the zigbee device.
   */
  public static final String ATTRIBUTE_ID                       = "attribute.id";
  
  /**
   * The command id.
   */
  public static final String COMMAND_ID                         = "command.id";

  /**
   * The mobile property of the zigbee device.
   */
  public static final String MOBILE                             = "mobile";

  /**
   * This constant specifies a filter for command ids.
   */
  public static final String COMMAND_IDS_FILTER                 = "command.ids.filter";

  /**
   * The timeout between each keep request for a given device or endpoint of a device.
   */
  public static final String CONNECTION_KEEP_REQUEST_TIMEOUT   = "connection.keep.request.timeout";
  /**
   * The timeout between each keep request for all child devices.
   */
  public static final String CONNECTION_KEEP_CHILD_TIMEOUT      = "connection.keep.child.timeout";

  /**
   * This property describes the input clusters of a zigBee network endpoint.
   */
  public static final String INPUT_CLUSTERS                     = "input.clusters";

  /**
   * This property describes the output clusters of a zigBee network endpoint.
   */
  public static final String OUTPUT_CLUSTERS                    = "output.clusters";

  /**
   * The primary power source of a zigBee device. 
   */
  public static final String PRIMARY_POWER_SOURCE                 = "primary.power.source";
  
  /**
   * The constants describe the ZigBee specified power source values.
   */
  public static final String POWER_SOURCE_UNKNOWN                     = "Unknown";
  /**
   * Display strings for the ZigBee power source values; code that compares power sources matches
   * on these exact strings.
   */
  public static final String POWER_SOURCE_MAINS_SINGLE_PHASE          = "Mains (single phase)";
  /**
   * Three-phase mains, distinct from POWER_SOURCE_MAINS_SINGLE_PHASE.
   */
  public static final String POWER_SOURCE_MAINS_3_PHASE               = "Mains (3 phase)";
  /**
   * Battery powered devices are normally sleepy end devices, which makes STRICT_POLL_CONTROL and
   * STATUS_POLL_INTERVAL relevant for them.
   */
  public static final String POWER_SOURCE_BATTERY                     = "Battery";
  /**
   * Each string is matched exactly, including case and spacing, when compared with stored or
   * reported values.
   */
  public static final String POWER_SOURCE_DC_SOURCE                   = "DC source";
  /**
   * Emergency variants are distinct strings even though both describe mains power, so a mains
   * check must list them all.
   */
  public static final String POWER_SOURCE_EMERGENCY_MAINS_CONSTANT    = "Emergency mains constantly powered";
  /**
   * The deprecated double-underscore name below aliases this constant, so both names compare equal
   * and any change here affects both.
   */
  public static final String POWER_SOURCE_EMERGENCY_MAINS_TRANSFER_SWITCH = "Emergency mains and transfer switch";
  /**
   * @deprecated misspelled. Use {@link #POWER_SOURCE_EMERGENCY_MAINS_TRANSFER_SWITCH} instead.
   */
  @Deprecated
  public static final String POWER_SOURCE__EMERGENCY_MAINS_TRANSFER_SWITCH = POWER_SOURCE_EMERGENCY_MAINS_TRANSFER_SWITCH;


  /**
   * This constant describes whether polling for the coordinator will happen with one data request to all 
   * devices meant to be polled within the poll control server, or with one request per device.
   */
  public static final String STRICT_POLL_CONTROL                     = "strict.poll.control";

  /**
   * The constant defines the interval between the attribute polling requests.
   */
  public static final String STATUS_POLL_INTERVAL                     = "status.polling.interval";
}
