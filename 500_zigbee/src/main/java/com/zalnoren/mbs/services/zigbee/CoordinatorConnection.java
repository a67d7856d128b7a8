package com.zalnoren.mbs.services.zigbee;

import java.util.Dictionary;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * A single coordinator connection.Represents a communication channel to one coordinator. <br>
 * <br>
 * It provides access to its core sets of services - {@link TransmitService}, {@link NodeDiscoveryService} and the
 * {@link CoordinatorInterface}.It also contains arbitrary communicator services.
 * <ul>
 * <li><code>TransmitService</code> - contains methods for sending messages to devices, setting bindings between devices
 * and profile/cluster bindings for the application level.</li>.<br>
 * <li><code>NodeDiscoveryService</code> - contains methods for management of the ZigBee network.</li>.<br>
 * <li><code>CoordinatorInterface</code> - used for configuration of the coordinator, reading its network state and
 * specific data (i.e. its memory or EEPROM).</li>.<br>
 * <li> Communicator services - provide the communication channel at a lower level of abstraction by which to<br />
 * communicate just with the data streams parsed from the communicator service.</li>
 * </ul>
 * 
 */
@ConsumerType
public interface CoordinatorConnection {

	/**
	 * A property defining the communication port type to which the coordinator is connected.<br>
	 * 
	 * The acceptable values should be one of the existing communication port names. Communication port service with such
	 * name should be registered in the framework.<br>
	 * <br>
	 * If not specified when creating a <code>CoordinatorConnection</code> this property will receive value equal to the
	 * first registered port found in the framework.
	 */
	public static final String PROPERTY_COMM_PORT = "commPort";

	/** A property defining the baud rate used. */
	public static final String PROPERTY_BAUD_RATE = "baudRate";

	/** A property defining the number of data bits of a single symbol. */
	public static final String PROPERTY_DATA_BITS = "dataBits";

	/** A property defining the number of stop bits. */
	public static final String PROPERTY_STOP_BITS = "stopBits";

	/** A property defining the parity used when reading or writing symbols. */
	public static final String PROPERTY_PARITY = "parity";

	/** A property defining the flow control used. */
	public static final String PROPERTY_FLOW_CONTROL = "flowControl";

	/**
	 * The timeout of real zigbee frames. It can be specified for all sync and async requests.
	 */
	public static final String PROPERTY_DEFAULT_RSP_TIMEOUT = "defaultRspTimeout";

	/** The option for destroying of connection on some errors. */
	public static final String PROPERTY_DESTROY_CONNECTION_ON_ERROR = "destroyConnectionOnError";

	/** The ID of the connection which is internally used by the ZigBee Service. */
	public static final String PROPERTY_CONTROLLER_ID = "controller.id";

	/** The friendly name of the connection. */
	public static final String PROPERTY_FRIENDLY_NAME = "friendlyName";

	/**
	 * The timeout of real ZigBee frames for communication with sleepy end devices. It can be specified for all sync and
	 * async requests.
	 */
	public static final String PROPERTY_KEEP_REQUEST_TIMEOUT = "keepRequestTimeout";

	/** The time interval of the keep alive request to the child. */
	public static final String PROPERTY_KEEP_CHILD_TIMEOUT = "keepChildTimeout";

	/** A property defining the Personal Area Network ID of the coordinator. */
	public static final String PROPERTY_PAN_ID = "panId";

	/** A property defining the Extended Personal Area Network ID of the coordinator. */
	public static final String PROPERTY_EXT_PAN_ID = "extPanId";

	/** A property defining the Stack Profile of the coordinator. */
	public static final String PROPERTY_STACK_PROFILE = "stackProfile";

	/** A property defining whether the encryption is enabled. */
	public static final String PROPERTY_ENCRYPTION_ENABLED = "encryptionEnabled";

	/** A property defining the encryption options. */
	public static final String PROPERTY_ENCRYPTION_OPTIONS = "encryptionOptions";

	/** A property defining the link key used. */
	public static final String PROPERTY_LINK_KEY = "linkKey";

	/** A property defining the network key used. */
	public static final String PROPERTY_NETWORK_KEY = "networkKey";

	/** A property defining the channel mask of the coordinator. */
	public static final String PROPERTY_CHANNEL_MASK = "channelMask";

	/** A property defining the current channel of the coordinator. */
	public static final String PROPERTY_CURRENT_CHANNEL = "currentChannel";

	/**
	 * Possible value for device discovery type where every time a device is found, its IEEE address is read.
	 */
	public static final String DISCOVERY_TYPE_VALUE_IEEE = "ieee";

	/**
	 * Possible value for device discovery type where every time a device is found, first its IEEE address is read and
	 * after successful read, its LQI table is read.
	 */
	public static final String DISCOVERY_TYPE_VALUE_LQI = "lqi";

	/**
	 * Property defining the device discovery type. This configuration property affects internal discovery routine of
	 * coordinator connection. According to this property additional information is provided with discovered
	 * ZigBeeDevice. Possible values: <br />
	 * {@code ieee} Type of discovery which consists from reading the IEEE address of a device immediately after physical
	 * identification.In this type of discovery LQI of device is not read, but it is fast. <br />
	 * {@code lqi} -type of discovery which consists from reading neighbor table (LQI) of a device after successful read
	 * of its IEEE address.This type of discovery could be performance consuming.
	 */
	public static final String PROPERTY_DEVICE_DISCOVERY_TYPE = "deviceDiscoveryType";

	/**
	 * The default time between two consecutive energy scans. An energy scan request does not necessarily perform an
	 * energy scan if there has been a scan performed less than that time ago.
	 */
	public static final String TIME_BETWEEN_ENERGY_SCANS = "defaultPeriodBetweenEnergyScans";

	/**
	 * The property that defines number of retries for device initialization process. Retries are needed in case device
	 * initialization process is not successful. Connection property name behind this constant is
	 * {@code deviceInitializationRetries}.
	 */
	public static final String PROPERTY_DEVICE_INITIALIZATION_RETRIES = "deviceInitializationRetries";

	/**
	 * The property that defines values for device property initialization mask. Information about current property mask,
	 * as well as its meaning could be found in {@link ZigBeeDeviceExt} interface. Connection property name behind this
	 * constant is {@code deviceInitializationMask}.
	 */
	public static final String PROPERTY_DEVICE_INITIALIZATION_MASK = "deviceInitializationMask";

	/**
	 * The property that defines whether the re-initialization of device should occur every time on .req from end device.
	 * Possible values are {@code true} for always on .req and {@code false} for on .req only when initial
	 * initialization is not successful. Connection property name behind this constant is
	 * {@code deviceInitializationOnAnyMessage}.
	 */
	public static final String PROPERTY_DEVICE_INITIALIZATION_ON_ANY_MESSAGE = "deviceInitializationOnAnyMessage";

	/**
	 * The property that defines values for device property refresh mask on each only successful Announce message
	 * received from device. Information about current property mask, as well as its meaning could be found in
	 * {@link ZigBeeDeviceExt}interface.Connection property name behind this constant is {@code deviceAnnounceRefreshMask} .
	 */
	public static final String PROPERTY_DEVICE_ANNOUNCE_REFRESH_MASK = "deviceAnnounceRefreshMask";

	/**
	 * The property that contains the values of the IEEE addresses of devices for which the device entries in the
	 * coordinator cache has to be refreshed on every .ind. Information about current property mask, as well as its
	 * meaning could be found in {@link ZigBeeDeviceExt}interface.Connection property name behind this constant is
	 * {@code deviceAnnounceRefreshApplyList} .
	 */
	public static final String PROPERTY_DEVICE_ANNOUNCE_REFRESH_APPLY_LIST = "deviceAnnounceRefreshApplyList";

	/**
	 * The property that defines maximum number of failures per device before the device is disconnected from the system
	 * (marked as unreachable). When device fails for specified number of times this counter is erased. Connection
	 * property name behind this constant is {@code deviceFailureRetries}.
	 */
	public static final String PROPERTY_DEVICE_FAILURE_RETRIES = "deviceFailureRetries";

	/**
	 * The property that defines timeout from last device failure to next device failure when failure number of past
	 * failures is previously nullified (if CoordinatorConnection.PROPERTY_DEVICE_FAILURE_RETRIES is exceeded before).
	 * Connection property name behind this constant is {@code deviceFailureTimeout}.
	 */
	public static final String PROPERTY_DEVICE_FAILURE_TIMEOUT = "deviceFailureTimeout";

	/**
	 * The property that defines the time needed internal communicator to become ready to write serial data on the serial
	 * port. Useful for HW that causes freeze when there is no activity on the serial port. Connection property name
	 * behind this constant is {@code communicatorWriteTimeout}.
	 */
	public static final String PROPERTY_COMMUNICATOR_WRITE_TIMEOUT = "communicatorWriteTimeout";

	/**
	 * The property that defines the coordinator cooldown expiration. The period in seconds described by this property
	 * starts right after the controller is stopped (disabled). After this is passed(the controller.cooldown seconds to
	 * expire), the controller clears all internal cache and becomes ready to be started again(with changed configuration
	 * or the same one).
	 */
	public static final String PROPERTY_CONTROLLER_COOLDOWN = "controllerCooldown";

	/**
	 * The property that defines time to wait for Controller to resolve a device when new message from it had come.
	 */
	public static final String PROPERTY_DISCOVERY_TIMEOUT = "discoveryTimeout";

	/**
	 * The property that defines time to wait for Controller to scan the LQI when new device was discovered(if the
	 * deviceDiscoveryType is set to lqi value).
	 */
	public static final String PROPERTY_LQI_SCAN_TIMEOUT = "lqiScanTimeout";

	/**
	 * The firmware version of the connected radio.
	 */
	public static final String PROPERTY_FIRMWARE_VERSION = "firmwareVersion";

	/**
	 * The hardware version of the connected radio.
	 */
	public static final String PROPERTY_HARDWARE_VERSION = "hardwareVersion";

	/**
	 * A property defining the default source endpoint used for ZigBee Cluster Library Services communication.
	 */
	public static final String PROPERTY_ZCL_DEFAULT_SOURCE_ENDPOINT = "zclDefaultSourceEndpoint";

	/**
	 * The property that defines how much time (in minutes) must pass after a LQI call before new LQI call could be
	 * executed. <br /> Note: Default value is {@code 15} minutes.
	 */
	public static final String PROPERTY_LQI_TIME_RESTRICTION = "lqiTimeRestriction";

	/**
	 * The id of the configuration with which the connection is initiated.
	 */
	public static final String PROPERTY_CONFIGURATION_ID = "configurationId";

	/**
	 * The PID of the coordinator configuration dictionary with which the connection was created.
	 */
	public static final String PROPERTY_CONFIGURATION_REF = "configurationRef";

	/**
	 * The connection PID of the communicator.
	 */
	public static final String PROPERTY_COMM_PID = "commServicePid";

	/**
	 * The connection PID of the PAN communicator.
	 */
	public static final String PROPERTY_PAN_PID = "panServicePid";

	/**
	 * Gets the service for sending {@link ZigBeeMessage}'s to remote {@link ZigBeeDevice}'s.
	 * 
	 * @return the <code>TransmitService</code> for this connection
	 */
	public TransmitService getTransmitService();

	/**
	 * Gets the service for discovering nodes in the network and reading information about them.
	 * 
	 * @return the <code>NodeDiscoveryService</code> for this connection
	 */
	public NodeDiscoveryService getNodeDiscoveryService();

	/**
	 * Gets the <code>Coordinator</code> interface for this connection.It contains some methods for specific configuration
	 * and control of the coordinator.
	 * 
	 * @return the <code>CoordinatorInterface</code> for this connection
	 */
	public CoordinatorInterface getCoordinatorInterface();

	/**
	 * Gets the internal communication point that controls all sent and received {@link ZigBeeMessage}'s to various {@link ZigBeeDevice}'s
	 * through the connected coordinator.
	 * 
	 * @return the <code>EndpointManager</code> for this connection
	 */
	public EndpointManager getEndpointManager();

	/**
	 * Gets the properties of this {@link CoordinatorConnection}.
	 * 
	 * @return the properties of this <code>CoordinatorConnection</code>
	 */
	public Dictionary getConnectionProperties();
}
