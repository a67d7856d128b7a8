package com.zalnoren.mbs.services.zwave;

import com.zalnoren.mbs.services.zwave.provisioning.ProvisioningEntry;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Represents the ZWave controller.
 */
@ProviderType
public interface ZWaveController {

  /**
   * Event topic for all network (V1) events
   * @deprecated register for V2 network events instead
   */
  @Deprecated
  public static final String Z_WAVE_NETWORK_EVENT_TOPIC_BEGIN = "mbs/zwave/net/";

  /**
   * Event topic for all network events (V2)
   */
  public static final String Z_WAVE_NETWORK_EVENT_TOPIC_BEGIN_V2 = "mbs/zwave/net-v2/";
  
  /**
   * Event topic for all network (V1) events
   * @deprecated register for V2 network events instead
   */
  @Deprecated
  public static final String Z_WAVE_NETWORK_EVENT_TOPIC_ALL = Z_WAVE_NETWORK_EVENT_TOPIC_BEGIN + "*";

  /**
   * Event topic for all network (V2) events
   */
  public static final String Z_WAVE_NETWORK_EVENT_TOPIC_ALL_V2 = Z_WAVE_NETWORK_EVENT_TOPIC_BEGIN_V2 + "*";

  /**
   * Uses dot-separated form because this is an event property key, not a topic.
   */
  public static final String Z_WAVE_NETWORK_EVENT_MESSAGE = "mbs.zwave.message";

  /**
   * The topic used for network performance monitoring.
   */
  public static final String Z_WAVE_NETWORK_LOAD_TOPIC = Z_WAVE_NETWORK_EVENT_TOPIC_BEGIN + "load";
  /**
   * The time in minutes when the load monitoring statistics are reported
   */
  public static final String Z_WAVE_NETWORK_LOAD_PERIOD_MINUTES = "mbs.zwave.network.load.period";
  /**
   * the number of messages sent to devices ( {@link Integer} )
   */
  public static final String Z_WAVE_NETWORK_LOAD_SENT = "mbs.zwave.network.load.sent";
  /**
   * the number of messages received from devices ( {@link Integer} )
   */
  public static final String Z_WAVE_NETWORK_LOAD_RECEIVED = "mbs.zwave.network.load.received";
  /**
   * the number of messages that have failed
   */
  public static final String Z_WAVE_NETWORK_LOAD_FAILED = "mbs.zwave.network.load.failed";
  /**
   * the number of devices in the network
   */
  public static final String Z_WAVE_NETWORK_LOAD_DEVICES = "mbs.zwave.network.load.devices";
  /**
   * The avarage number of messages sent per device
   */
  public static final String Z_WAVE_NETWORK_LOAD_DEVICE_MESSAGES_SENT = "mbs.zwave.network.load.devices.sent";
  /**
   * The avarage number of messages received per device
   */
  public static final String Z_WAVE_NETWORK_LOAD_DEVICE_MESSAGES_RECEIVED = "mbs.zwave.network.load.devices.received";
  /**
   * The avarage number of failed messages per device
   */
  public static final String Z_WAVE_NETWORK_LOAD_DEVICE_MESSAGES_FAILED = "mbs.zwave.network.load.devices.failed";

  /**
   * Event topic for all control events
   */
  public static final String Z_WAVE_CONTROL_EVENT_TOPIC_BEGIN ="mbs/zwave/control/";
  public static final String Z_WAVE_CONTROL_EVENT_TOPIC_ADD = Z_WAVE_CONTROL_EVENT_TOPIC_BEGIN + "add";
  public static final String Z_WAVE_CONTROL_EVENT_TOPIC_REPLACE = Z_WAVE_CONTROL_EVENT_TOPIC_BEGIN + "replace";
  public static final String Z_WAVE_CONTROL_EVENT_TOPIC_REMOVE = Z_WAVE_CONTROL_EVENT_TOPIC_BEGIN + "remove";
  public static final String Z_WAVE_CONTROL_EVENT_TOPIC_INIT_END = Z_WAVE_CONTROL_EVENT_TOPIC_BEGIN + "init_end";
  /**
   * Posted event when zwave controller is working in NORMAL mode and 
   * its list of devices is empty.
   */
  public static final String Z_WAVE_CONTROL_EVENT_TOPIC_ERROR_EMPTY_DEVICE_LIST = Z_WAVE_CONTROL_EVENT_TOPIC_BEGIN+"error_empty_list";
  /**
   * The begin of the topic for device wakeup event.
   */
  public static final String Z_WAVE_CONTROL_EVENT_TOPIC_DEVICE_AWAKE_BEGIN = Z_WAVE_CONTROL_EVENT_TOPIC_BEGIN + "awake/";
  /**
   * The generic topic that informs that there was a wakeup state change of a device
   * after 5min of start of the last wakeup. The device is considered sleeping as
   * the device may wake up and send some command to the stack (for example battery level)
   * 5 min after the start of the wakeup but then go back to sleep afterwards return to sleep.
   * The wakeup of the device is considered finished and ready to go to full wakeup.
   * @see #PROPERTY_IN_INIT
   */
  public static final String Z_WAVE_CONTROL_EVENT_TOPIC_DEVICE_AWAKE_PASSED = Z_WAVE_CONTROL_EVENT_TOPIC_BEGIN + "wakeup/device/passed";
  /**
   * Also under the control prefix, unlike the network load topic, which is built from the
   * deprecated V1 network prefix.
   */
  public static final String Z_WAVE_CONTROL_EVENT_TOPIC_CONTROLLER_INFO_CHANGED = Z_WAVE_CONTROL_EVENT_TOPIC_BEGIN + "controller/info/changed";

  /**
   * Topic to track notification for VERSION command class info.
   */
  public static final String Z_WAVE_CONTROL_EVENT_TOPIC_DEVICE_CLASSINFO_BEGIN = Z_WAVE_CONTROL_EVENT_TOPIC_BEGIN + "classinfo/";
  
  /**
   * This is only a prefix. The mode value travels in the Z_WAVE_CONTROL_EVENT_MODE property, which
   * uses the same numbers as the STATE_ constants.
   */
  public final static String Z_WAVE_CONTROL_EVENT_TOPIC_MODE_BEGIN = Z_WAVE_CONTROL_EVENT_TOPIC_BEGIN + "mode/";

  /**
   * The topic that is posted with the controller RFDI status
   */
  public static final String Z_WAVE_CONTROL_EVENT_TOPIC_RFDI = Z_WAVE_CONTROL_EVENT_TOPIC_BEGIN + "rfdi";

  /**
   * The topic that is posted with the controller role
   */
  public static final String Z_WAVE_CONTROL_EVENT_TOPIC_ROLE = Z_WAVE_CONTROL_EVENT_TOPIC_BEGIN + "role";

  /**
   * The topic that is posted when the controller detects another controller on its network
   */
  public static final String Z_WAVE_CONTROL_EVENT_TOPIC_ON_OTHER_NETWORK = Z_WAVE_CONTROL_EVENT_TOPIC_BEGIN + "onOtherNetwork";
  /**
   * NIF received topic
   */
  public static final String Z_WAVE_CONTROL_EVENT_TOPIC_DEVICE_NIF_RECEIVED_BEGIN = Z_WAVE_CONTROL_EVENT_TOPIC_BEGIN + "nif/";

  /**
   * The base topic for adding node progress tracking
   */
  public static final String Z_WAVE_PROGRESS_TRACKING_TOPIC_BEGIN = "mbs/zwave/progress/";
  /**
   * Posted if a node can be added.
   */
  public static final String Z_WAVE_PROGRESS_TRACKING_ADD_ALLOWED = Z_WAVE_PROGRESS_TRACKING_TOPIC_BEGIN + "add/allowed";
  /**
   * Posted if a node could not be added, combined with "mbs.zwave.error"
   * property
   */
  public static final String Z_WAVE_PROGRESS_TRACKING_ADD_DISALLOWED = Z_WAVE_PROGRESS_TRACKING_TOPIC_BEGIN + "add/disallowed";
  
  /**
   * Signals that a node previously connected to the controller is added again.
   */
  public static final String Z_WAVE_PROGRESS_TRACKING_ADD_ALREADY_KNOWN_DEVICE = Z_WAVE_PROGRESS_TRACKING_TOPIC_BEGIN + "add/deviceKnown";
  /**
   * Signals that a new node has been connected to the controller.
   */
  public static final String Z_WAVE_PROGRESS_TRACKING_ADD_NEW_DEVICE = Z_WAVE_PROGRESS_TRACKING_TOPIC_BEGIN + "add/deviceNew";
  /**
   * Signals that an in progress adding has passed the stage of requesting the information from the device and has started reading the information about command classes and capabilities of the device 
   */
  public static final String Z_WAVE_PROGRESS_TRACKING_ADD_COMMAND_CLASS_INFO_READ = Z_WAVE_PROGRESS_TRACKING_TOPIC_BEGIN + "add/CCInfoRead";
  /**
   * Signals that secure inclusion of a node has started.
   */
  
  public static final String Z_WAVE_PROGRESS_TRACKING_ADD_START_SECURE_INCLUSION = Z_WAVE_PROGRESS_TRACKING_TOPIC_BEGIN + "add/SecureInclusionStarted";
  
  /**
   * Signals that an in progress adding has passed the stage of requesting the infromation from the the device and has started reading the information about command classes and capabilities (command class version of the device.
   * Posted for secured devices. After obtaining node information for secured devices the new node changes network key and
   * remove SUC/SIS node id for lower node ids than new node and sets SUC/SIS node id to the new node, so messages on secured device reaches correctly the principal controller
   * and send SetPrivilegedID.
   */
  public static final String Z_WAVE_PROGRESS_TRACKING_ADD_SECURE_COMMAND_CLASS_INFO_READ = Z_WAVE_PROGRESS_TRACKING_TOPIC_BEGIN + "add/SecureCCInfoRead";
  
  /**
   * Signals that application can start filling cache with information.
   * A device has been added to the network and the creation of the cache about its command classes can start.
   * NetworkAbstraction reads the information about command classes and capabilities from the device and gets notified.
   * Cache filling begins while the security manager completes secure inclusion.
   */
  public static final String Z_WAVE_PROGRESS_TRACKING_ADD_FILLING_CACHE_FOR_COMMAND_CLASS = Z_WAVE_PROGRESS_TRACKING_TOPIC_BEGIN + "add/FillingCacheForCC";
  
  /**
   * Signals that application can start filling cache with information.
   * A secure device has been added to the network and the creation of the cache about its command classes can start.
   * NetworkAbstraction reads the information about command classes and capabilities from the device and gets notified.
   * Cache filing begins after the security manager has created the secure session with the device.
   */
  public static final String Z_WAVE_PROGRESS_TRACKING_ADD_FILLING_CACHE_FOR_SECURE_COMMAND_CLASS = Z_WAVE_PROGRESS_TRACKING_TOPIC_BEGIN + "add/SecureFillingCacheForCC";

  /**
   * Signals that an in progress adding has passed the stage of updating network information like adding reported neighbors, dead links and obtaining of routes
   */
  public static final String Z_WAVE_PROGRESS_TRACKING_ADD_FILLING_CACHE_DONE = Z_WAVE_PROGRESS_TRACKING_TOPIC_BEGIN + "add/FillingCacheDone";
  
  /**
   * Signals that application can start filling cache with information obtained from add node info frame
   */
  public static final String Z_WAVE_PROGRESS_TRACKING_ADD_FILLING_CACHE_START = Z_WAVE_PROGRESS_TRACKING_TOPIC_BEGIN + "add/FillingCacheStart";


  /**
   * Signals that a previously connected node has been added again.
   * The node itself already got its old settings from a cache, cached on the controller
   * when the node was connected to it before.
   */
  public static final String Z_WAVE_PROGRESS_TRACKING_ADD_DONE = Z_WAVE_PROGRESS_TRACKING_TOPIC_BEGIN + "add/done";

  /**
   * Signals that something went wrong during add node.
   * Properties with more info about this error might be included
   */
  public static final String Z_WAVE_PROGRESS_TRACKING_ADD_ERROR = Z_WAVE_PROGRESS_TRACKING_TOPIC_BEGIN + "add/error";
  
  /**
   * Optional property attached to the replaceNode events during NODE_REPLACING_MODE
   * (defined as an integer) which contains node id associated with the event 
   */
  public static final String PROPERTY_Z_WAVE_PROGRESS_TRACKING_REPLACE_NODE_ID = "mbs.zwave.node.id";
  
  /**
   * Optional property attached to the replaceNode events during NODE_REPLACING_MODE
   * (defined as an integer) which contains home id associated with the event 
   */
  public static final String PROPERTY_Z_WAVE_PROGRESS_TRACKING_REPLACE_HOUSE_ID = "mbs.zwave.houseId";
  
  /**
   * Posted if a node can be replaced.
   */
  public static final String Z_WAVE_PROGRESS_TRACKING_REPLACE_ALLOWED = Z_WAVE_PROGRESS_TRACKING_TOPIC_BEGIN + "replace/allowed";
  /**
   * Posted if a node could not be replaced, combined with "mbs.zwave.error"
   * property
   */
  public static final String Z_WAVE_PROGRESS_TRACKING_REPLACE_DISALLOWED = Z_WAVE_PROGRESS_TRACKING_TOPIC_BEGIN + "replace/disallowed";
  
  /**
   * Signals that a failed node previously connected to the controller was 
   * successfully replaced.
   * The node itself already got its old settings from a cache, cached on the controller
   * when the node was connected to it before.
   */
  public static final String Z_WAVE_PROGRESS_TRACKING_REPLACE_ALREADY_KNOWN_DEVICE = Z_WAVE_PROGRESS_TRACKING_TOPIC_BEGIN + "replace/deviceKnown";
  
  /**
   * Signals that a failed node previously connected to the controller was 
   * successfully replaced with a new device.
   * The node will be with default settings.
   */
  public static final String Z_WAVE_PROGRESS_TRACKING_REPLACE_NEW_DEVICE = Z_WAVE_PROGRESS_TRACKING_TOPIC_BEGIN + "replace/deviceNew";
  
  /**
   * Signals that a failed node previously connected to the controller has been replaced.
   * The node itself already got its old settings from a cache, cached on the controller
   * when the node was connected to it before.
   */
  public static final String Z_WAVE_PROGRESS_TRACKING_REPLACE_DONE = Z_WAVE_PROGRESS_TRACKING_TOPIC_BEGIN + "replace/done";

  /**
   * Signals that something went wrong during node replacing.
   * Properties with more info about this error might be included
   */
  public static final String Z_WAVE_PROGRESS_TRACKING_REPLACE_ERROR = Z_WAVE_PROGRESS_TRACKING_TOPIC_BEGIN + "replace/error";

  /**
   * The topic for the process of network maintenance - collecting RSSI measurements
   */
  public static final String Z_WAVE_NETWORK_MAINTENANCE_TOPIC_BEGIN = "mbs/zwave/network/maintenance/";

  /**
   * The topic signaled when the first stage of network maintenance starts.
   */
  public static final String Z_WAVE_NETWORK_MAINTENANCE_STAGE1_START = Z_WAVE_PROGRESS_TRACKING_TOPIC_BEGIN + "stage1/start";

  /**
   * The topic signaled when the first stage of network maintenance(get RSSI) has started for a device
   */
  public static final String Z_WAVE_NETWORK_MAINTENANCE_STAGE1_DEVICE = Z_WAVE_PROGRESS_TRACKING_TOPIC_BEGIN + "stage1/device";

  /**
   * The topic signaled when the first stage of network maintenance(get RSSI) has successfully finished for a device
   */
  public static final String Z_WAVE_NETWORK_MAINTENANCE_STAGE1_DEVICE_DONE = Z_WAVE_PROGRESS_TRACKING_TOPIC_BEGIN + "stage1/device/done";
  
  /**
   * The topic signaled when the first stage of network maintenance(get RSSI) has finished(failed) for a device
   */
  public static final String Z_WAVE_NETWORK_MAINTENANCE_STAGE1_DEVICE_FAILED = Z_WAVE_PROGRESS_TRACKING_TOPIC_BEGIN + "stage1/device/failed";

  /**
   * The topic signaled when the first stage of network maintenance(network scan) has ended
   */
  public static final String Z_WAVE_NETWORK_MAINTENANCE_STAGE1_END = Z_WAVE_PROGRESS_TRACKING_TOPIC_BEGIN + "stage1/end";
  
  /**
   * The topic signaled when the second stage of network maintenance stage(ping) has started
   */
  public static final String Z_WAVE_NETWORK_MAINTENANCE_STAGE2_START = Z_WAVE_PROGRESS_TRACKING_TOPIC_BEGIN + "stage2/start";

  /**
   * The topic signaled when the second stage of network maintenance(ping) has started for a device
   */
  public static final String Z_WAVE_NETWORK_MAINTENANCE_STAGE2_DEVICE = Z_WAVE_PROGRESS_TRACKING_TOPIC_BEGIN + "stage2/device";
  
  /**
   * The topic signaled when the second stage of network maintenance(ping) has successfully finished for a device
   */
  public static final String Z_WAVE_NETWORK_MAINTENANCE_STAGE2_DEVICE_DONE = Z_WAVE_PROGRESS_TRACKING_TOPIC_BEGIN + "stage2/device/done";
  
  /**
   * The topic signaled when the second stage of network maintenance(ping) has finished(failed) for a device
   */
  public static final String Z_WAVE_NETWORK_MAINTENANCE_STAGE2_DEVICE_FAILED = Z_WAVE_PROGRESS_TRACKING_TOPIC_BEGIN + "stage2/device/failed";

  /**
   * The topic signaled when the second stage of network maintenance(ping) has finished
   */
  public static final String Z_WAVE_NETWORK_MAINTENANCE_STAGE2_END = Z_WAVE_PROGRESS_TRACKING_TOPIC_BEGIN + "stage2/end";

  /**
   * The topic signaled when the third stage of network maintenance (alive test) has started
   */
  public static final String Z_WAVE_NETWORK_MAINTENANCE_STAGE3_START = Z_WAVE_PROGRESS_TRACKING_TOPIC_BEGIN + "stage3/start";
  
  /**
   * The topic signaled when the third stage of network maintenance(alive test) has started for a device
   */
  public static final String Z_WAVE_NETWORK_MAINTENANCE_STAGE3_DEVICE = Z_WAVE_PROGRESS_TRACKING_TOPIC_BEGIN + "stage3/device";

  /**
   * The topic signaled when the third stage of network maintenance(alive test) has successfully finished for a device
   */
  public static final String Z_WAVE_NETWORK_MAINTENANCE_STAGE3_DEVICE_DONE = Z_WAVE_PROGRESS_TRACKING_TOPIC_BEGIN + "stage3/device/done";
  
  /**
   * The topic signaled when the third stage of network maintenance(alive test) has finished(failed) for a device
   */
  public static final String Z_WAVE_NETWORK_MAINTENANCE_STAGE3_DEVICE_FAILED = Z_WAVE_PROGRESS_TRACKING_TOPIC_BEGIN + "stage3/device/failed";

  /**
   * The topic signaled when the third stage of network maintenance (alive test) has finished
   */
  public static final String Z_WAVE_NETWORK_MAINTENANCE_STAGE3_END = Z_WAVE_PROGRESS_TRACKING_TOPIC_BEGIN + "stage3/end";

  /**
   * Optional property attached to the addNode events during NODE_ADDING_MODE
   * (defined as an integer) which contains node id associated with the event 
   */
  public static final String PROPERTY_Z_WAVE_PROGRESS_TRACKING_ADD_NODE_ID = "mbs.zwave.node.id";

  /**
   * Optional property attached to the addNode events during NODE_ADDING_MODE
   * which contains an array of CCInfo objects describing the command classes
   * and capabilities of a node.
   */
  public static final String PROPERTY_Z_WAVE_PROGRESS_TRACKING_ADD_CC_INFO = "mbs.zwave.commandclasses";

  /**
   * Optional property attached to the addNode events during NODE_ADDING_MODE
   * (defined as an integer) which contains class ID associated with the event 
   */
  public static final String PROPERTY_Z_WAVE_PROGRESS_TRACKING_ADD_CLASS_ID = "mbs.zwave.classId";

  /**
   * Optional property attached to the addNode events during NODE_ADDING_MODE
   * (defined as an integer) which contains home id associated with the event 
   */
  public static final String PROPERTY_Z_WAVE_PROGRESS_TRACKING_ADD_HOUSE_ID = "mbs.zwave.houseId";

  /**
   * Property attached to Z-Wave events which contains the home id of the network.
   */
  public static final String PROPERTY_Z_WAVE_HOUSE_ID = "mbs.zwave.houseId";

  /**
   * Property attached to all Z-Wave events about device whether it was discovered
   * at startup (i.e. on gateway start or restart) {@link Boolean#TRUE} or on 
   * add node progress {@link Boolean#FALSE}
   */
  public static final String PROPERTY_IN_INIT = "mbs.zwave.in.init";

  /**
   * Property used for sending context object according to which the remote node id is calculated. 
   * Useful for sending frame to a multi channel endpoint. Information is extracted from the network 
   * and passed to a multi channel executor with SecurityLevel.SECOND_LEVEL
   * @see #setSendContext(Object)
   */
  public static final String PROPERTY_SEND_CONTEXT = "mbs.zwave.send.context";

  /**
   * Property attached to the removeDevice event. It is present when a device was removed
   * because of a network event
   */
  public static final String PROPERTY_Z_WAVE_REMOVE_DEVICE_CAUSE = "mbs.zwave.remove.device.cause";

  /**
   * The device instance.
   */
  public static final String Z_WAVE_CONTROL_EVENT_DEVICE = "mbs.zwave.device";
  /**
   * The current control mode. for the topic
   * #off = 0 
   * #network add = 1<br/>
   * #network remove = 2<br/>
   * #network replace = 18<br/>
   * #controller shift = 20<br/>
   * #maintenance = 40 (Z_WAVE_NETWORK_MAINTENANCE_STAGE1_START)
   */
  public static final String Z_WAVE_CONTROL_EVENT_MODE = "mbs.zwave.controller.mode";
  
  /**
   * Controller role for the topic Z_WAVE_CONTROL_EVENT_ROLE.
   */
  public static final String Z_WAVE_CONTROL_EVENT_ROLE = "mbs.zwave.controller.role";

  /**
   * Information whether a controller on another network is detected. For the 
   * topic Z_WAVE_CONTROL_EVENT_ON_OTHER_NETWORK this property will contain
   * {@link Boolean#TRUE}.
   */
  public static final String Z_WAVE_CONTROL_EVENT_ON_OTHER_NETWORK = "mbs.zwave.controller.on.other.network";

  /**
   * The HighPowered mode flag. If this flag is set, it indicates the controller is in 
   * add mode with high power enabled. 
   */
  public static final String Z_WAVE_CONTROL_EVENT_MODE_OPTION_HIGH_POWER = "mbs.zwave.controller.mode.option.high.power";
  
  /**
   * The NetworkWide mode flag. If this flag is set, it indicates the controller is in 
   * add mode with network wide enabled. 
   */
  public static final String Z_WAVE_CONTROL_EVENT_MODE_OPTION_NETWORK_WIDE = "mbs.zwave.controller.mode.option.network.wide";
  
  /**
   * The base topic for firmware update progress tracking
   */
  public static final String Z_WAVE_DEVICE_FIRMWARE_UPDATE_TOPIC_BEGIN = "mbs/zwave/device/firmware/update/";
  
  /**
   * The topic posted while running the update
   */
  public static final String Z_WAVE_DEVICE_FIRMWARE_UPDATE_TOPIC_RUNNING = Z_WAVE_DEVICE_FIRMWARE_UPDATE_TOPIC_BEGIN + "running";


  /**
   * Property key carried with the Z_WAVE_CONTROL_EVENT_TOPIC_RFDI topic.
   */
  public static final String Z_WAVE_CONTROL_EVENT_RFDI_STATUS = "mbs.zwave.controller.rfdi.status";
  /**
   * The property posted as part of the {@link #Z_WAVE_DEVICE_FIRMWARE_UPDATE_TOPIC_RUNNING}
   * provides the information about the current progress of the firmware
   * update
   */
  public static final String PROPERTY_Z_WAVE_DEVICE_FIRMWARE_UPDATE_PROGRESS = "mbs.zwave.firmware.update.progress";

  /**
   * the property posted with all progress firmware update events
   * and identifies the node for which the firmware update is executed.
   */
  public static final String PROPERTY_Z_WAVE_DEVICE_FIRMWARE_UPDATE_NODE_ID = "mbs.zwave.nodeId";
  
  /**
   * The topic posted to report an error during firmware update
   */
  public static final String Z_WAVE_DEVICE_FIRMWARE_UPDATE_TOPIC_FAILED = Z_WAVE_DEVICE_FIRMWARE_UPDATE_TOPIC_BEGIN + "failed";

  /**
   * The topic posted when an running firmware update is cancelled
   */
  public static final String Z_WAVE_DEVICE_FIRMWARE_UPDATE_TOPIC_CANCELLED = Z_WAVE_DEVICE_FIRMWARE_UPDATE_TOPIC_BEGIN + "cancelled";

  /**
   * The property posted as part of the {@link #Z_WAVE_DEVICE_FIRMWARE_UPDATE_TOPIC_FAILED}
   * describing the error encountered
   */
  public static final String PROPERTY_Z_WAVE_DEVICE_FIRMWARE_UPDATE_ERROR = "mbs.zwave.device.firmware.update.error";

  /**
   * The property posted as part of the {@link #Z_WAVE_DEVICE_FIRMWARE_UPDATE_TOPIC_FAILED}
   * describing the status when the error occurred
   */
  public static final String PROPERTY_Z_WAVE_DEVICE_FIRMWARE_UPDATE_STATUS = "mbs.zwave.device.firmware.update.status";

  /**
   * The topic posted to report that updating of a device during OTA is successfully ended
   */
  public static final String Z_WAVE_DEVICE_FIRMWARE_UPDATE_TOPIC_SUCCEEDED = Z_WAVE_DEVICE_FIRMWARE_UPDATE_TOPIC_BEGIN + "succeedded";

  /**
   * The maximum number of nodes in a Z-Wave network
   */
  public static final int Z_WAVE_MAX_NODE_COUNT = 232;

  /**
   * Controller states, see {@link #getControllerState()}
   */
  public static final int STATE_ADDING = 1;
  /**
   * The state values match the numbers listed for the Z_WAVE_CONTROL_EVENT_MODE property: 0
   * normal, 1 add, 2 remove, 18 replace, 20 learn and 40 maintenance. Changing one here breaks
   * that match.
   */
  public static final int STATE_REMOVING = 2;
  /**
   * STATE_REPLACING is 18 and STATE_LEARN is 20. These values are not consecutive with the others,
   * so do not derive them by incrementing.
   */
  public static final int STATE_REPLACING = 18;
  public static final int STATE_LEARN = 20;
  public static final int STATE_NORMAL = 0;
  /**
   * STATE_NETWORK_MAINTENANCE is the mode reported when the maintenance stage topics are posted.
   */
  public static final int STATE_NETWORK_MAINTENANCE = 40;

  /**
   * Modes and options for adding and removing nodes
   */
  public static final int ADD_REMOVE_NODE_ANY = 1;
  /**
   * NODE_ADD_ANY_S2 (7) is a separate base mode for secured-only inclusion, not a flag to OR onto
   * the others.
   */
  public static final int NODE_ADD_ANY_S2 = 7;
  /**
   * Base modes 1 to 4 and 7 sit in the low bits. They combine with the option flags below by
   * bitwise OR.
   */
  public static final int ADD_REMOVE_NODE_CONTROLLER = 2;
  public static final int ADD_REMOVE_NODE_SLAVE = 3;
  public static final int ADD_NODE_EXISTING = 4;
  /**
   * HIGH_POWER is bit 7 (128) and NETWORK_WIDE is bit 6 (64), so both can be ORed onto a base
   * mode. For example, ANY with both options is 1 | 128 | 64 = 193.
   */
  public static final int ADD_REMOVE_NODE_OPTION_HIGH_POWER = 128;
  public static final int ADD_NODE_OPTION_NETWORK_WIDE = 64;

  /**
   * Learn modes, see {@link #setLearnMode(int, int)}
   */
  public static final int LEARN_MODE_CLASSIC = 1;
  /**
   * LEARN_MODE_DISABLE is 0, and setLearnMode takes these values as both its mode and its effect
   * arguments.
   */
  public static final int LEARN_MODE_NWI = 2;
  public static final int LEARN_MODE_DISABLE = 0;

  /**
   * Controller roles, see {@link #getRole()}
   */
  public static final int CONTROLLER_ROLE_PRIMARY = 0;
  /**
   * Role codes run from 0 to 5, with 5 meaning the role could not be determined.
   */
  public static final int CONTROLLER_ROLE_SECONDARY = 1;
  public static final int CONTROLLER_ROLE_INCLUSION = 2;
  public static final int CONTROLLER_ROLE_SUC = 3;
  public static final int CONTROLLER_ROLE_SIS = 4;
  public static final int CONTROLLER_ROLE_UNKNOWN = 5;

  /**
   * Radio center frequencies, see {@link #getRadioFrequency()}
   */
  public static final int CENTER_FREQUENCY_UNKNOWN = 16777215;
  /**
   * A value of 0 means the controller reports a direct connection rather than a radio band.
   */
  public static final int CENTER_FREQUENCY_DIRECT_CONNECTION = 0;
  public static final int CENTER_FREQUENCY_EUROPE = 867550;
  public static final int CENTER_FREQUENCY_AMERICA = 912250;
  public static final int CENTER_FREQUENCY_ASIA = 923000;
  public static final int CENTER_FREQUENCY_RF_NOT_WORKING = 16777214;

  /**
   * Radio bandwidths, see {@link #getRadioFrequencyBandwidth()}
   */
  public static final int BANDWIDTH_UNKNOWN = 255;
  public static final int BANDWIDTH_EUROPE = 5;
  public static final int BANDWIDTH_AMERICA = 8;
  public static final int BANDWIDTH_ASIA = 7;
  
  /** 
   * Create new association group number 1 for the source node. In this group will be the target node.
   * 
   * @param source Node to be able to call it. 
   * @param groupNumber group number of the association, reserved group number is 1 (Lifeline). 
   * @param target Node which will be in Lifeline association group
   * @param generateEvent valid only for source nodes with Scene Activation Command class version 2. 
   * It shows whether notifications will be generated if the scene in the controller database of scenes is the same for the whole group from Lifeline association.
   * @throws IOException If this function can't be executed successfully.  
   * 
   * @see SetAssociation
   * @see Association
   */
  public void createAssociation(ZWaveDevice source, int groupNumber, ZWaveDevice target, boolean generateEvent) throws IOException;

  /** 
   * Create new association group for the source node. In this group will be the target node.
   * 
   * @param source Node to be able to call it. 
   * @param groupNumber group number of the association, reserved group number is 1 (Lifeline). 
   * @param targetNodeId Node which will be in thi association group
   * @param generateEvent valid only for source nodes with Scene Activation Command class version 2. 
   * It shows whether notifications will be generated if the scene in the controller database of scenes is the same for the whole group from Lifeline association.
   * @throws IOException If this function can't be executed successfully.  
   * 
   * @see SetAssociation
   * @see Association
   */
  public void createAssociation(ZWaveDevice source, int groupNumber, int targetNodeId, boolean generateEvent) throws IOException;

  /** 
   * Create new association group for the source node. In this group will be the target node.
   * 
   * @param source Node to be able to call it. 
   * @param groupNumber group number of the association, reserved group number is 1 (Lifeline). 
   * @param targetNodeId Node which will be in group 1(Lifeline). 
   * @param target Node which will be in this association group. 
   * @param endpoint Endpoint of the target.
   * @param generateEvent valid only for source nodes with Scene Activation Command class version 2. 
   * It shows whether notifications will be generated if the scene in the controller database of scenes is the same for the whole group from Lifeline association.
   * @throws IOException If this function can't be executed successfully. 
   * 
   * @see MultiChannelCapability
   * @see SetAssociation
   * @see Association 
   * @see MultiChannelAssociation
   */
  public void createAssociation(ZWaveDevice source, int groupNumber, int targetNodeId, ZWaveDevice target, int endpoint, boolean generateEvent) throws IOException;

  /** 
   * Remove a target node or all nodes from an association group
   * 
   * @param source Node to be able to call it. 
   * @param groupNumber group number of the association, reserved group number is 1 (Lifeline). 
   * @param target Node which will be remove from group. 
   * @param generateEvent valid only for source nodes with Scene Activation Command class version 2. 
   * It shows whether notifications will be generated if the scene in the controller database of scenes is the same for the whole group from Lifeline association.
   * @throws IOException If this function can't be executed successfully. 
   * 
   * @see SetAssociation
   * @see Association
   */
  public void removeAssociation(ZWaveDevice source, int groupNumber, ZWaveDevice target, boolean generateEvent) throws IOException;

  /** 
   * Removes a target node or all nodes from an association group
   * 
   * @param source Node to be able to call it. 
   * @param groupNumber group number of the association, reserved group number is 1 (Lifeline). 
   * @param targetNodeId - Node which will be remove from group. 
   * @param generateEvent valid only for source nodes with Scene Activation Command class version 2. 
   * It shows whether notifications will be generated if the scene in the controller database of scenes is the same for the whole group from Lifeline association.
   * @throws IOException If this function can't be executed successfully. 
   * 
   * @see SetAssociation
   * @see Association 
   */
  public void removeAssociation(ZWaveDevice source, int groupNumber, int targetNodeId, boolean generateEvent) throws IOException;

  /** 
   * Removes a target node or all nodes from an association group
   * 
   * @param source Node to be able to call it. 
   * @param groupNumber group number of the association, reserved group number is 1 (Lifeline). 
   * @param targetNodeId Node which will be remove from group. 
   * @param target Node which will be remove from group. 
   * @param endpoint Endpoint of the target.
   * @param generateEvent valid only for source nodes with Scene Activation Command class version 2. 
   * It shows whether notifications will be generated if the scene in the controller database of scenes is the same for the whole group from Lifeline association.
   * @throws IOException If this function can't be executed successfully. 
   * 
   * @see SetAssociation
   * @see Association 
   * @see MultiChannelCapability 
   */
  public void removeAssociation(ZWaveDevice source, int groupNumber, int targetNodeId, ZWaveDevice target, int endpoint, boolean generateEvent) throws IOException;
  
  /**
   * Retrieval of an existing association group. There is a possibility to control the compatibility options during execution of this method
   *  - to get the session cached data from a remote device (CC Multi Channel) or local cache (non-secure session).
   * @param zdevice
   * @param groupNumber
   * @param fromCache get association data from cache(true).
   * @return
   * @throws IOException
   * 
   * @see Association
   */
  public int[] listAssociations(ZWaveDevice zdevice, int groupNumber, boolean fromCache) throws IOException;
  
 /**
  * Retrieval of an existing association group for given endpoint. There is a possibility to control the compatibility options during execution of this method
  *  - to get the session cached data from a remote device (CC Multi Channel) or local cache (non-secure session).
  * @param zdevice
  * @param groupNumber
  * @param endpoint
  * @param fromCache get association data from cache(true).
  * @return
  * @throws IOException
  * 
  * @see Association
  * @see MultiChannelAssociation
  */
  public int[][] listAssociations(ZWaveDevice zdevice, int groupNumber, int endpoint, boolean fromCache) throws IOException;

  /**
   * Initiates the calculation and assignment of up to 4 return (response) routes
   * in unsecure session to the given node. After completition node will have the 
   * static controller listed as first return route (if successfully assigned) followed
   * by up to three priority return routes (if successfully assigned). The results
   * for each of the return routes are reported in ReturnRouteAssign 
   * notifications. The command is not intended to be used when the controller is 
   * included as enhanced slave, and the result will be unpredictable with such modules.
   * 
   * @param source the node for which the return route calculation is initiated
   * @param target the new first return route 
   * @throws IOException if the command cannot be send due to invalid network
   * status (e.g.: controller is primary) or low level communication issues. The
   * node reported the execution status with a notification message that starts
   * a session callback procedure for validating the execution result.
   */
  public void assignReturnRoute(ZWaveDevice source, ZWaveDevice target) throws IOException;

  /** 
   * Initiates the calculation and assignment of up to 4 return (response) routes
   * in unsecure session to the given node. After completition node will have the 
   * static controller listed as first return route (if successfully assigned) followed
   * by up to three priority return routes (if successfully assigned). The results
   * for each of the return routes are reported in ReturnRouteAssign 
   * notifications. The command is not intended to be used when the controller is 
   * included as enhanced slave, and the result will be unpredictable with such modules.
   * 
   * @param source the node for which the return route calculation is initiated
   * @param nodeId the new first return route 
   * @throws IOException if the command cannot be send due to invalid network
   * status (e.g.: controller is primary) or low level communication issues. The
   * node reported the execution status with a notification message that starts
   * a session callback procedure for validating the execution result.
   */
  public void assignReturnRoute(ZWaveDevice source, int nodeId) throws IOException;

  /** 
   * Initiates the removal of all return (response) routes in unsecure session
   * from the given node. The results for each of the return routes are reported 
   * in ReturnRouteAssign notifications. The command is not intended to be
   * used when the controller is included as enhanced slave, and the result will
   * be unpredictable with such modules.
   * 
   * @param source the node for which the return route deletion is initiated
   * @throws IOException if the command cannot be send due to invalid network
   * status (e.g.: controller is primary) or low level communication issues. The
   * node reported the execution status with a notification message that starts
   * a session callback procedure for validating the execution result.
   */
  public void deleteReturnRoute(ZWaveDevice source) throws IOException;

  /**
   * Queues a message which does not expect responses. Message send priority
   * must exceed 0.
   * 
   * @param message
   *            message to send
   * @throws IllegalStateException if the node is marked as failed 
   */  
  public void post(ZWaveMessage message) throws IOException;

  /**
   * Posts a non-blocking Z-Wave message for sending. Attention
   * should be paid to the fact that listener methods are called from panel
   * message processing thread. The method can be used with 
   * messages which will always generate response (like GetVersion) and with
   * messages that never generate response, like SendData, in which case the response
   * is obtained form the intermediate nodes.
   * ATTENTION:
   *  * if firmware update is running then this message is discarded;
       * firmware update message switches the node to asleep and sends messages to it
       * message started in one thread can produce asleep while the firmware updater is
       * in different thread and when message is in the queue will inactive node exception
       * is thrown for each message in the queue
   * @param message
   *            message to send
   * @param responseListener
   * 			response listener to be notified about response received
   * @see ResponseListener#messageDelivered(ZWaveMessage, ZWaveMessage[],Throwable)
   * @see ResponseListener#messageDropped(ZWaveMessage)
   *
   * @throws IllegalStateException if the node is marked as failed 
   */
  public void post(ZWaveMessage message, ResponseListener responseListener);

  /** Posts a message for sending and waits for the response. 
   *  
   * @param message message to send
   * @param responses an output parameter for the responses captured
   * @param timeOut in milliseconds for the wait
   * @throws IOException if there was no ACK from the controller, no 
   * FrameSent message from the node or the position in the buffer was 
   * already taken
   * @throws IllegalStateException if the node is marked as failed 
   */
  public void sendWithResponse(ZWaveMessage message, ZWaveMessage[] responses, long timeOut) throws IOException;

  /**
   * Posts a messages for sending and waits for responses. The waiting is
   * broken if all expected response messages are test positive wrt to the given
   * response necessary for follow up execution. The response memebers are gathered
   * and returned even if the responseToFollow listener is being tested against
   * partial reponses and tested positive. 
   *
   * @param message
   * @param responseToFollow
   * @param timeOut
   * @throws IOException
   */
  public void sendWithResponseToFollow(ZWaveMessage message, ResponseToFollowListener responseToFollow, long timeOut) throws IOException;

  /**
   * Posts a message for sending and waits for the response, provided by the 
   * tracking node. Attention
   * should be paid to the fact that listener methods are called from panel
   * message processing thread.
   * From Appl. Programmers guide:
   * - to receive the response sendWithResponse is needed
   * - To send routed messages sendWithResponse(SERIAL_API_SEND_DATA = 0x13) is needed
   * - if destination cannot receive routed messages but can send system
   *   will generate RoutedBusyEvent
   * - the NAK (busy) will be set to responseListener
   *
   * @param message the message to send
   * @param responses 
   * @param responseListener
   * @throws IllegalStateException if the node is marked as failed 
   */
  public void sendWithResponse(ZWaveMessage message, ZWaveMessage[] responses, ResponseListener responseListener);

  /**
   * Cancels sending of a message.
   *
   * @param message message to cancel.
   */
  public void cancelMessage(ZWaveMessage message);

  /**
   * Allows adding new node to network. Puts the controller in 
   * NODE_ADDING_MODE.
   * 
   * @param timeOut the timeout (in millis) for which the node is allowed
   * to join the controller
   * @throws IOException if sending the message failed 
   * @throws ZWaveRuntimeException if the controller is not in NORMAL_MODE or
   * other error occurred
   */
  public void allowAddNode(long timeOut) throws IOException;

  /**
   * Allows adding new node to network. if mode flags set ZW_ADD_NODE_ANY to normal add 
   * node mode, ZW_ADD_NODE_OPTION_HIGH_POWER to add node with full xmitter power 
   * or ZW_ADD_NODE_OPTION_NETWORK_WIDE to add node with NWI capabilities
   * Puts the controller in NODE_ADDING_MODE.
   * @param timeOut the timeout (in millis) for which the node is allowed
   * to join the controller
   * @param mode defines special mode as:
   *     normal - ZW_ADD_NODE_ANY
   *     full xmitter power - ZW_ADD_NODE_OPTION_HIGH_POWER
   *     with NWI capabilities - ZW_ADD_NODE_OPTION_NETWORK_WIDE
   *     only secured devices - ZW_ADD_NODE_ANY_S2 
   * @throws IOException if sending the message failed 
   * @throws ZWaveRuntimeException if the controller is not in NORMAL_MODE or
   * other error occurred
   */
  public void allowAddNode(long timeOut, int mode) throws IOException;
  
  /**
   * These provisioning entry methods are keyed by a DSK prefix byte array. Delete and get look up
   * the same key that was set through ProvisioningEntry.
   */
  public void setProvisioningEntry(ProvisioningEntry entry) throws IOException;
  /**
   * GenerateEvent decides whether the deletion is announced as an event.
   */
  public void deleteProvisioningEntry(byte[] dskPrefix, boolean generateEvent) throws IOException;
  public ProvisioningEntry getProvisioningEntry(byte[] dskPrefix) throws IOException;
  public Set<ProvisioningEntry> getProvisioningEntries() throws IOException;

  /**
   * Allows adding new node to network. 
   * Puts the controller in NODE_ADDING_MODE.
   * If mode flags set ZW_ADD_NODE_ANY to normal add 
   * node mode, ZW_ADD_NODE_OPTION_HIGH_POWER to add node with full transmitter power 
   * or ZW_ADD_NODE_OPTION_NETWORK_WIDE to add node with NWI capabilities.
   * The additional properties are used only for adding device with deterministic key -
   * mbs.device.schema - DeviceSchema 
   * @param timeOut the timeout (in millis) for which the node is allowed
   * to join the controller
   * @param mode mode defines special mode as:
   *     normal - ZW_ADD_NODE_ANY
   *     full transmitter power - ZW_ADD_NODE_OPTION_HIGH_POWER
   *     with NWI capabilities - ZW_ADD_NODE_OPTION_NETWORK_WIDE
   *     only secured devices - ZW_ADD_NODE_ANY_S2 
   * @param properties specially to add to a device as:
   *  mbs.device.schema - DeviceSchema for adding device with deterministic key
   *  mbs.device.addres - device address which is configured by IxD tools
   * @throws IOException if sending the message failed 
   * @throws ZWaveRuntimeException if the controller is not in NORMAL_MODE or
   * other error occurred
   */
  public void allowAddNode(long timeOut, int mode, Map<String, String> properties) throws IOException;
  
  /**
   * Puts the controller into controller shift, which is reported as mode 20. The overload with
   * mode takes the same add/remove option bits.
   */
  public void allowControllerShift(long timeout) throws IOException;
  
  public void allowControllerShift(long timeout, int mode) throws IOException;

  
  /**
   * Allows removing a node from network.
   * 
   * @param timeOut the timeout for which the node must be removed.
   * @throws IOException if sending the message failed
   * @throws ZWaveRuntimeException if the controller is not in NORMAL_MODE or
   * other error occurred
   */
  public void allowRemoveNode(long timeOut) throws IOException;

  /**
   * Allows removing a node from network. if mode flags set ZW_ADD_NODE_ANY to normal add 
   * node mode, ZW_ADD_NODE_OPTION_HIGH_POWER to add node with full xmitter power 
   * or ZW_ADD_NODE_OPTION_NETWORK_WIDE to add node with NWI capabilities
   * Puts the controller in NODE_REMOVING_MODE.
   * @param timeOut the timeout (in millis) for which the node is allowed
   * to join the controller
   * @param mode defines special mode as:
   *     normal - ZW_REMOVE_NODE_ANY
   *     full xmitter power - ZW_ADD_NODE_OPTION_HIGH_POWER
   *     with NWI capabilities - ZW_ADD_NODE_OPTION_NETWORK_WIDE
   * @throws IOException if sending the message failed 
   * @throws ZWaveRuntimeException if the controller is not in NORMAL_MODE or
   * other error occurred
   */
  public void allowRemoveNode(long timeOut, int mode) throws IOException;

  
  /**
   * Cancels adding the node. Puts the controller back in NORMAL_MODE.
   */
  public void cancelAddNode();

  /**
   * Cancels removing a node. Puts the controller back in NORMAL_MODE.
   */
  public void cancelRemoveNode();

  /**
   * Cancels replacing a node. Puts the controller back in NORMAL_MODE.
   */
  public void cancelReplaceNode();

  /**
   * Retrieves current state of controller. This should be one of, depending
   * on the operation controller is currently carrying out, of <li>
   * {@link #STATE_NORMAL}</li> <li>{@link #STATE_ADDING}</li> <li>
   * {@link #STATE_REMOVING}</li>
   * 
   * @return controller state.
   */
  public int getControllerState();

   
  /**
   * Tries to force update of node database. Blocks until  the node
   * database is up to date.
   */
  public void forceNetworkUpdate();

  /**
   * Checks whether a node is marked as failed.
   * 
   * @param nodeId node id of node to check.
   * @return true if the node is marked as failed node.(powered down)
   * 
   * @throws IOException if the state of the node cannot be retrieved
   */
  public boolean isFailedNode(int nodeId) throws IOException;

  /**
   * Activates replacing a failed node to the network. Puts the controller in 
   * NODE_REPLACING_MODE. The method will block until either the 
   * timeout expires or either 'true' or IOException is posted through the responseListener
   * It is necessary that the caller is allowed to wait for an event on the machine thread.
   * 
   * @param timeout the timeout in milisecconds for which the replace of a node 
   *            will fail. A value of 120.000 (two minutes) is recommended. A
   *            value &lt;= 0 prevents the timeout logic to come active.  
   * @param failedNodeId ID of node, specified by assigned node_id from ADD_NODE_STATUS_ADDING_SLAVE, to be replaced
   * @param secure Set 'true' to replace secured node, set 'false' to replace unsecured node
   * @throws IOException if the command is sent while the controller is already
   * in a node adding mode
   */
  public void replaceFailedNode(long timeout, int failedNodeId, boolean secure) throws Exception;

  /**
   * Activates removing a failed node from the network.
   * 
   * @param failedNodeId ID of node, specified by assigned node_id from ADD_NODE_STATUS_ADDING_SLAVE, to be removed.
   * @throws IOException
   */
  public void removeFailedNode(int failedNodeId) throws IOException;

  /**
   * Gets all information related to a specific route, including whether
   * observed route is for primary path or backup, repeater list information, if
   * speed excludes certain nodes etc. Exception is thrown if operation
   * could not be completed.
   *
   * @param nodeId node Id of inquired node.
   * 
   * @param ownNeighbors if the request is about the direct neighbors of the
   *            node with ID $NodeId
   * @param ignoreDead if the function should ignore dead links with the node
   * @param ignoreNonRepeaters if the function should calculate routes not
   *            through other sleeping nodes
   * 
   * @param transmissionSpeed Optional transmission speed (may be required only
   *            when ignoreDead is true (0x02)).
   *            
   * @return Byte array with routings information in providede format 
   * @throws IOException 
   */
  public byte[] getRoutingInfo(int nodeId, boolean ownNeighbors, boolean ignoreDead, int transmissionSpeed) throws IOException;


  /**
   * Removes node from network. Puts the controller in NODE_REMOVING_MODE.
   * @param nodeId the node idto be removed.
   * @param secure flag indicating if the node should be removed using secure frame or not
   * @throws IOException
   */
  public boolean removeNode(int nodeId, boolean secure) throws IOException;

  /**
   * Configures the given node as controller update node, if the controller
   * is primary.
   * 
   * @param nodeId Node ID that is assigned to this node or number.
   * @param nodeFlag whether the node gets the SUC role
   * @throws IOException if this node already has the nodeFlag set or if it is
   * not provided
   * @deprecated the controller role is reported by {@link #getRole()}
   */
  @Deprecated
  public void setSUCNode(int nodeId, boolean nodeFlag) throws IOException;
  
  /**
   * Set RF Receive Mode of the controller to allow inclusion of Z-Wave Plus nodes that use
   * NWI (Network Wide Inclusion).
   * During NWI a virgin Z-Wave Plus node can try to join another network over a direct connection to an
   * already included node (in the same way as a routing slave node). This NWI inclusion process must be enabled
   * when this mode is used.
   * 
   * @param mode Z_WAVE_LEARN_MODE_DISABLE: NWI is disabled (default)                                                                                                                          *
   *             Z_WAVE_LEARN_MODE_NWI     : NWI is enabled                                                                                                                                                *
   *             Z_WAVE_LEARN_MODE_CLASSIC : Classic replication mode                                                                                                                              *
   * @param effect
   *             Z_WAVE_LEARN_MODE_DISABLE : Disables explorer frames (no_explore flag in <TX> and opt. <TXCompleted> frames is set).
   *             Z_WAVE_LEARN_MODE_NWI     : Enables explorer frames (no_explore flag in <TX> and opt. <TXCompleted> frames is NOT set). Only used for NWI. 
   *             Other values              : reserved
   * @throws IOException
   */
  public void setLearnMode(int mode, int effect) throws IOException;
  
  /**
   * Sends Node info frame via broadcast
   * @throws IOException
   */
  public void sendNodeInfoFrame() throws IOException;

  
  /**
   * Sends this controller info frame via broadcast
   * 
   * @param nodeBasic the nodeBasic contains GENERIC&SPECIFIC DEVICE_CLASSes (Z_WAVE_BASIC_DEVICE_CC_CLASS = 0x04) 
   *          from Z_WAVE_BASIC_DEVICE_CONTROLLER = 0x01 to Z_WAVE_BASIC_DEVICE_ROUTING_SLAVE = 0x04 only allowed
   * @param applDeviceType device class of the controllers setup definded by indicator 
   * @param applDeviceTypeSpec
   * @param deviceOptions indicates the controllers setup so with = 0x00 for class-C (Z_WAVE_POWERLEVEL_NON_LISTENING controller) otherwise (Non-class-C Listening controller) should be set. 
   *        Options are 
   *          Z_WAVE_POWERLEVEL_NON_LISTENING parameter can be 0x00 for non listenning controller or 
   *          Z_WAVE_POWERLEVEL_LISTENING for listenning controller (see the note above). 
   *          Z_WAVE_POWERLEVEL_GEO_LOC_FLEIRS with optional Z_WAVE_POWERLEVEL_ROUTING and Z_WAVE_POWERLEVEL_SPECIFIC_DEVICE for FLIRS allowed, 
   *          Z_WAVE_POWERLEVEL_GEO_LOC_BEAM with optional 
   *          Z_WAVE_POWERLEVEL_ROUTING and Z_WAVE_POWERLEVEL_SPECIFIC_DEVICE for Beaming allowed.
   * @throws IOException
   * @deprecated
   */
  @Deprecated
  public void setApplicationNodeInfo(int nodeBasic, int applDeviceType, int[] applDeviceTypeSpec, int []deviceOptions) throws IOException;
  
  /**
   * Sending an array with supported and controlled CCs
   * @param commandClasses 
   * @throws IOException
   */
  public void setApplicationNodeInfo(int[] commandClasses) throws IOException;

  /**
   * Starts the network maintenance process.
   * @throws IOException
   */
  public void startNetworkMaintenance() throws IOException;
   
  /**
   * Gets controller serial api version
   * @return
   */
  public String getControllerVersionString() ;
  
  /**
   * Gets radio frequency
   * @return
   */
  public int getRadioFrequency();

  /**
   * Gets radio frequency bandwidth
   * @return
   */
  public int getRadioFrequencyBandwidth();

  /**
   * Gets primary/secondary
   * @see #isRealPrimary() 
   * @deprecated by {@link #isSecondary()} and {@link #isRealPrimary()}
   * @return
   */
  @Deprecated
  public boolean isPrimary() ;
  
  /**
   * Gets whether this controller is secondary controller - regardless it is inclusion controller or real secondary
   * @see #isRealPrimary()
   * @see #isInclusion()
   * @return boolean
   */
  public boolean isSecondary() ;
  
  
  /**
   * Gets whether this controller is real primary - primary or static update controller
   *  (e.g Z_WAVE_ROLE_PRIMARY or Z_WAVE_ROLE_STATIC_CNTRL_IN)
   * @return
   */
  public boolean isRealPrimary();
  
  
  /**
   * Gets whether this controller is inclusion controller. Inclusion controllers
   * provide mains controllers functionality regardless of their actual mains 
   * status.
   * A use case: in order to run exclusion for a node or LED gateway must function
   * as primary controller
   * A short description into the functionality behind this:
   * - only primary controller can control inclusion/exclusion/replication of nodes
   * and hand 
   * - node IDs (=  <nodes...> ContentsAssignDeleteNodeID)
   * - battery operated controllers have node IDs (hand out node IDs)        
   * @deprecated by {@link #getRole()}
   * @return
   */
  @Deprecated
  public boolean isInclusion();

  /**
   * @deprecated by {@link #getRole()}
   * @see #isRealPrimary()
   */
  @Deprecated
  public boolean isSIS();
 
  /**
   * @see #isRealPrimary()
   */
  public boolean isSUC();
  
  /**
   * Deprecated without a replacement named here. Other role checks point to getRole.
   */
  @Deprecated
  public boolean isSUCSIS();
  
  /**
   * Gets return status of isSUCNodeID function. Returns true can mean* - that
   * controller is SUC.
   * - that controller has status "other network". This can be the case
   * only when secondary controller returns its functionality. It can
   * happen that there is no SUC or SIS in the area, but there is a controller
   * in "other network" state which should undergo exclusion
   */
  public boolean isSUCPresent();
  
  /**
   * Get the house id 
   */
  public int getHouseId();
  
  /**
   * Get node id 
   * @return
   */
  public int getNodeId();
  
  /**
   * The Z-Wave version is reported as an int, separate from getControllerVersionString and
   * getChipVersion.
   */
  public int getZWaveVersion();
 
  /**
   * @see #isRealPrimary()
   */
  public int getSUCNode();

  /**
   * Gets serial port name which is also part of controller id
   * @return
   */
  public String getComPort();

  /**
   * @return the Serial API Version
   */
  public int getChipVersion();
  
  /**
   * Soft reset the controller and wait for soft reset response. The function throws exception if there is no response from the controller 
   * with a timeout of 1.5 seconds and NAK or CAN or there is some I/O error when sending.
   * 
   * @throws IOException
   */
  public void resetController() throws IOException;

  /**
   * Checks whether the controller has detected a controller on another network
   * @return true if the controller is on another network
   */
  public boolean isOnOtherNetwork();

  /**
   * Gets currently determined controller role
   * @return
   */
  public int getRole();

  /**
   * Lists the devices present on the controller
   *
   * @return array of the devices
   * @throws IOException
   */
  public ZWaveDevice[] getDevices() throws IOException;
  
  /**
   * Get a device by its node id.
   *
   * @param nodeId node id of device to obtain.
   * @return registered device for node with given node id.
   */
  public ZWaveDevice getDevice(int nodeId);
  
  /**
   * Sets up auto-routing for system-generated messages.
   * 
   * @param nodeId
   * @param set boolean value, whether to set-up routing
   */
  public void setTxOptionAutoRoute(int nodeId, boolean set);
  
  /**
   * Gets information for setting-up auto routing.
   * 
   * @param nodeId int
   * @return boolean
   */
  public boolean getTxOptionAutoRoute(int nodeId);
  
  /**
   * Triggers retrieval and processing of current node information regardless
   * to knowledge about it persisted for the device. Depending on push/pull
   * operation all node knowledge may be reinitialized as a result of this
   * method. The controller doesn't have multiple delivery control at this 
   * point and hence a device must be marked as failed before performing the
   * retrieval.
   * 
   * @param nodeId
   *          indicates which device's node info should be updated
   */
  public void updateDeviceInfo(final int nodeId) throws IOException;
  
  
  /**
   * 
   * Provides firmware update process for ZWave device according OTA firmware update v3. 
   * The retrieval of the firmware image is done asynchronously by other process and 
   * feed to the updater until the end of image or failing of firmware update process.
   * The process performs all update actions asynchronously (in another threads) 
   * and provide the update status and progress as events on the topic starting with
   *  Z_WAVE_DEVICE_FIRMWARE_UPDATE_TOPIC_BEGIN so the caller doesn't have to wait the end of process.
   *   
   *   
   * @param deviceNodeId - node id of device to be firmware updated, DeviceNotResourceException is thrown if the device cannot be updated.
   * @param targetNum - target number to be firmware updated, EndpointNotPresentException is thrown if the target is not present on the device
   * @param firmwareId - firmware id of firmware image to be firmware updated, UnrecognizedValueException is thrown if the firmware id is wrong
   * @param inputStream - firmware image to be firmware updated
   * @throws ConnectionLostException if there is no connection to gateway, DeviceNotResourceException is thrown if the device cannot be updated.
   *         DeviceInactiveException is thrown if device in node id not located or not active, EndpointNotPresentException is thrown if endpoint is not present on device,
   *         UnrecognizedValueException is thrown if firmware id is wrong,
   *         TimeoutException is thrown if gateway/controller doesn't notify for firmware update more than 20 seconds
   */
  public void firmwareUpdate(int deviceNodeId, int targetNum, int firmwareId, InputStream inputStream) throws Exception;
    
  /**
   * Cancels the update procedure for the given nodeId. Do nothing is called when there is no firmware update running for the node.
   *  Events are send only if running firmware update is canceled.
   *  
   *  This is "Discard Firmware Update" command class message
   *  
   *  Z_WAVE_DEVICE_FIRMWARE_UPDATE_TOPIC_FAILED event is send with 
   *  the property PROPERTY_Z_WAVE_DEVICE_FIRMWARE_UPDATE_ERROR and UpgradeErrorCode.ABORT to identify canceling the firmware update process. 
   *  If device is not active Z_WAVE_DEVICE_FIRMWARE_UPDATE_TOPIC_CANCELLED event is send and the upgrades set is invalidated and the update process canceled.
   *  
   * @param deviceNodeID the node id of device for which firmware update should be canceled
   * @throws Exception if the other end sends error upgrade report
   */
  public void cancelFirmwareUpdate(int deviceNodeID) throws Exception;
  
  /**
   * Set an object which will be propagated as property within ZWave event. 
   * For the moment this object wraps the transport like IPv6 context.
   * 
   * @param context the context object to be propagated with each event.
   */
  public void setSendContext(Object context);
  
}
