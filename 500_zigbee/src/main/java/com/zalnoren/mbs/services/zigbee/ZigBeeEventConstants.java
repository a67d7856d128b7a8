package com.zalnoren.mbs.services.zigbee;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Zigbee EventAdmin topics and event properties. This interface defines a names convention for topic names and filter
 * properties used with the EventAdmin service. This interface consists of naming convention keywords for EventAdmin
 * service by which interested parties can register event handlers.
 * <p>
 * NOTE: This interface is not intended to be implemented by any client code.
 */
@ProviderType
public interface ZigBeeEventConstants {
	/**
	 * EventAdmin topic for ZigBee device added events.
	 */
	public static final String TOPIC_ZIGBEE_DEVICE_ADDED = "com/zalnoren/mbs/services/zigbee/added";
	/**
	 * EventAdmin topic for ZigBee device update events.
	 */
	public static final String TOPIC_ZIGBEE_DEVICE_UPDATED = "com/zalnoren/mbs/services/zigbee/updated";
	/**
	 * EventAdmin topic for ZigBee device removed events.
	 */
	public static final String TOPIC_ZIGBEE_DEVICE_REMOVED = "com/zalnoren/mbs/services/zigbee/removed";
	
	/**
	 * EventAdmin topic for ZigBee device discovery started events.
	 */
	public static final String TOPIC_ZIGBEE_DEVICE_DISCOVERY_STARTED = "com/zalnoren/mbs/services/zigbee/discovery_started";
	/**
	 * EventAdmin topic for ZigBee device discovery finished events.
	 */
	public static final String TOPIC_ZIGBEE_DEVICE_DISCOVERY_FINISHED = "com/zalnoren/mbs/services/zigbee/discovery_finished";

	/**
	 * EventAdmin topic for ZigBee messages.
	 */
	public static final String TOPIC_ZIGBEE_MESSAGE = "com/zalnoren/mbs/services/zigbee/message";
	/**
	 * EventAdmin topic for inter PAN ZigBee messages.
	 */
	public static final String TOPIC_ZIGBEE_MESSAGE_INTER_PAN = TOPIC_ZIGBEE_MESSAGE + "/inter-pan";

	/**
	 * EventAdmin topic for new node ZigBee messages.
	 */
	public static final String TOPIC_ZIGBEE_MESSAGE_NEW_NODE = TOPIC_ZIGBEE_MESSAGE + "/new-node";

	/**
	 * EventAdmin topic for ZigBee controller reset.
	 */
	public static final String TOPIC_ZIGBEE_CONTROLLER_RESET = "com/zalnoren/mbs/services/zigbee/controller_reset";

	/**
	 * EventAdmin topic for ZigBee controller identify.
	 */
	public static final String TOPIC_ZIGBEE_CONTROLLER_IDENTIFY = "com/zalnoren/mbs/services/zigbee/controller_identify";

	/**
	 * EventAdmin topic for ZigBee controller high packet loss.
	 */
	public static final String TOPIC_ZIGBEE_HIGH_PACKET_LOSS = "com/zalnoren/mbs/services/zigbee/ZigBeeEvent/HIGH_PACKET_LOSS";

	/**
	 * The service PID of the bundles the event comes from.
	 */
	public static final String PROPERTY_CONTROLLER_ID = "controller.id";
	/**
	 * Property to identify a PAN service.
	 */
	public static final String PROPERTY_PAN_PID = "pan.service.pid";
	/**
	 * Property to identify a PAN address (EUI64 / EXTPANID).
	 */
	public static final String PROPERTY_PAN_ADDRESS = "pan.address";
	/**
	 * IEEE address of a ZigBee device. Can be either a long or a short address depending on the underlying hardware support.
	 */
	public static final String PROPERTY_IEEE_ADDRESS = "ieee.address";
	/**
	 * Network address of a ZigBee device.
	 */
	public static final String PROPERTY_NETWORK_ADDRESS = "network.address";
	/**
	 * Network address of the parent device.
	 */
	public static final String PROPERTY_PARENT_NETWORK_ADDRESS = "parent.network.address";
	/**
	 * Profile Id in a TOPIC_ZIGBEE_MESSAGE event.
	 */
	public static final String PROPERTY_PROFILE_ID = "profile.id";
	/**
	 * Cluster Id in a TOPIC_ZIGBEE_MESSAGE event.
	 */
	public static final String PROPERTY_CLUSTER_ID = "cluster.id";
	/**
	 * Source endpoint of a ZigBee device.
	 */
	public static final String PROPERTY_SOURCE_ENDPOINT = "source.endpoint";
	/**
	 * The destination endpoint id in a TOPIC_ZIGBEE_MESSAGE event.
	 */
	public static final String PROPERTY_DESTINATION_ENDPOINT = "destination.endpoint";
	/**
	 * The frame of a TOPIC_ZIGBEE_MESSAGE event.
	 */
	public static final String PROPERTY_FRAME = "frame";
	/**
	 * The time stamp of a TOPIC_ZIGBEE_MESSAGE event. The value is time in milliseconds since January 1, 1970.
	 */
	public static final String PROPERTY_TIMESTAMP = "timestamp";
	/**
	 * The time duration of TOPIC_ZIGBEE_HIGH_PACKET_LOSS event during which the condition is true.
	 */
	public static final String PROPERTY_DURATION = "duration";
	/**
	 * Identifies that the event is sent due to a new joining device.
	 */
	public static final String PROPERTY_JOINING_THE_NETWORK = "joining.the.network";
	/**
	 * Identifies if a device has been on the network.
	 */
	public static final String PROPERTY_IS_KNOWN = "is.known";
	/**
	 * The refresh mask used when refreshing the device data.
	 */
	public static final String PROPERTY_REFRESH_MASK = "refresh.mask";
}
