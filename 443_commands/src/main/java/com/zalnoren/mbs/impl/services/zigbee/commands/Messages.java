/*
 * Holds the fixed English text that the zigbee console commands print, as constants on an
 * interface that command classes read as Messages.X. Some are whole sentences printed alone. Those
 * ending in ": " or a space are prefixes that callers follow with a value such as an id, index,
 * PID, reason or device text. MESSAGE_DEVICE_NOT_FOUND instead starts with a space, so it is
 * written after an identifier.
 */
package com.zalnoren.mbs.impl.services.zigbee.commands;

/**
 * Messages used in the commands implementation.
 */
public interface Messages  {

	/**
	 * One text covers both cases, no connection selected and a selected connection that has gone
	 * away, so callers need not tell them apart.
	 */
	public static final String MESSAGE_NO_SELECTED_COORDINATOR = "No coordinator connection selected or the selected connection disappeared.";

	/**
	 * Differs from MESSAGE_NO_SELECTED_COORDINATOR: this one means no connection service exists at
	 * all, not just that none is selected.
	 */
	public static final String MESSAGE_NO_ACTIVE_CONNECTIONS = "No registered coordinator connections found.";

	/**
	 * Same text as MESSAGE_MISSING_INDEX, so either constant prints the same line.
	 */
	public static final String MESSAGE_SPECIFY_INDEX = "Please specify a valid index.";

	public static final String MESSAGE_SELECTED_COORDINATOR = "Successfully selected coordinator connection!";

	public static final String MESSAGE_MISSING_PROPERTIES = "No properties found for the specified connection.";

	/**
	 * Same text as the literal that Commands prints when a command set throws.
	 */
	public static final String MESSAGE_UNEXPECTED_ERROR = "An unexpected error occured!";

	public static final String MESSAGE_NODE_DISCOVERY_REQUESTED = "Requested device discovery to be performed on the selected coordinator.";

	public static final String MESSAGE_DISCOVERY_COMPLETED = "Node discovery completed.";

	public static final String MESSAGE_NO_DISCOVERED_DEVICES = "No discovered devices. Try doing a node discovery.";

	public static final String MESSAGE_NO_DEVICES_FOUND = "No devices found.";

	/**
	 * Prefix; the connection being described follows it on the same line.
	 */
	public static final String MESSAGE_PRINTING_CONFIGURATION = "Printing coordinator connection information for: ";

	/**
	 * Prefix; callers append the parameter text that failed to parse.
	 */
	public static final String MESSAGE_FAILED_PARAMETER = "Failed to parse parameter: ";

	public static final String MESSAGE_MATCH_FOUND = "Found a match for your device search: ";

	/**
	 * Prefix; TransmitServiceCommandCallback appends the ZigBeeException message to it.
	 */
	public static final String MESSAGE_EXCEPTION = "Exception occured while executing the command: ";

	public static final String MESSAGE_FOUND_DEVICE = "Found a device: ";

	public static final String MESSAGE_DEVICE_JOINED = "Device joined the network: ";

	public static final String MESSAGE_DEVICE_LEFT = "Device left the network: ";

	/**
	 * Has no subject and starts with a space, so it is appended after the identifier or IEEE
	 * address that was looked up.
	 */
	public static final String MESSAGE_DEVICE_NOT_FOUND = " device not found. Make sure a coordinator is selected and the passed identifier/IEEE address is valid.";

	public static final String MESSAGE_SPECIFY_ENDPOINT = "Please specify a valid endpoint.";

	/**
	 * The bracket in the text gives the accepted channel range, 11 to 26 inclusive.
	 */
	public static final String MESSAGE_SPECIFY_CHANNEL = "Please specify a valid channel [11, 26]";

	public static final String MESSAGE_DEVICE_FIND_UNSUCCESSFUL = "No matching device found.";

	public static final String MESSAGE_ACTIVE_ENDPOINTS = "Active endpoints of the device: ";

	public static final String MESSAGE_DEVICE_LISTENER_REMOVED = "Removed listener for device events with id: ";

	public static final String MESSAGE_DEVICE_LISTENER_ADDED = "Added listener for device events with id: ";

	public static final String MESSAGE_SPECIFY_DURATION = "Please specify a valid join duration period.";

	public static final String MESSAGE_NO_DESCRIPTOR = "Requested descriptor was not read during initialization. Try to refresh the device.";

	public static final String MESSAGE_REPLACE_SUCCESSFUL = "Device replaced successfully.";

	public static final String MESSAGE_UNBIND_SUCCESSFUL = "Devices unbound successfully.";

	public static final String MESSAGE_BIND_SUCCESSFUL = "Devices bound successfully.";

	public static final String MESSAGE_PERMIT_JOIN_SUCCESSFUL = "Permit join duration set successfully.";

	public static final String MESSAGE_NO_CLUSTER_DESCRIPTION = "No meta data found for the specified cluster.";

	public static final String MESSAGE_NO_COMMAND_DESCRIPTION = "No meta data found for the specified command.";

	public static final String MESSAGE_NO_PARAMETER_DESCRIPTION = "No meta data found for the specified parameter.";

	public static final String MESSAGE_NO_ATTRIBUTE_DESCRIPTION = "No meta data found for the specified attribute.";

	public static final String MESSAGE_NO_RESPONSE_FROM_DEVICE = "No response received from device.";

	/**
	 * Prefix followed by the index assigned to the new subscription, which is the id
	 * MESSAGE_SPECIFY_SUBSCRIPTION_INDEX later asks for.
	 */
	public static final String MESSAGE_ADDED_SUBSCRIPTION = "Added a subscription with index: ";

	public static final String MESSAGE_SPECIFY_SUBSCRIPTION_INDEX = "Please specify a valid id for the subscription you want to remove.";

	public static final String MESSAGE_SUBSCRIPTION_REMOVED = "Subscription successfully removed.";

	public static final String MESSAGE_NO_SUBSCRIPTION = "No subscription found with the specified id.";

	public static final String MESSAGE_LISTENERS = "Identifiers of registered message listeners: ";

	public static final String MESSAGE_MESSAGE_RECEIVED = "Received a message: ";

	/**
	 * Same text as MESSAGE_SPECIFY_INDEX.
	 */
	public static final String MESSAGE_MISSING_INDEX = "Please specify a valid index.";

	public static final String MESSAGE_NO_SUBSCRIPTIONS = "No subscriptions available.";

	public static final String MESSAGE_ILLEGAL_ARGUMENTS = "Illegal arguments.";

	public static final String MESSAGE_NO_COORDINATOR_CONNECTION = "Failed to find the coordinator connection with the specified index.";

	public static final String MESSAGE_MESSAGE_SENT = "Requesting to send a message.";

	/**
	 * Printed with print, not println, so MESSAGE_ZB_SUCCESS or MESSAGE_ZB_FAIL ends the same
	 * line.
	 */
	public static final String MESSAGE_ZB_CONFIRMATION = "ZigBee confirmation received: ";

	public static final String MESSAGE_ZB_SUCCESS = "SUCCESS";

	/**
	 * Prefix; the confirmation's reason is appended to it.
	 */
	public static final String MESSAGE_ZB_FAIL = "FAILURE: ";

	public static final String MESSAGE_MISSING_CONNECTION_PROPS = "Missing properties!";

	public static final String MESSAGE_NO_PROFILE_FOUND = "No meta data found for the specified profile.";

	public static final String MESSAGE_NO_DEVICE_DESCRIPTION = "No meta data found for the specified device.";

	/**
	 * Ends with a newline, so the table text appended after it starts on its own line.
	 */
	public static final String MESSAGE_READ_NEIGHBOR_TABLE = "Successfully read the device's neighbor table: \n";

	public static final String MESSAGE_EMPTY_NEIGHBOR_TABLE = "The device's neighbor table is empty.";

	public static final String MESSAGE_UNSUCCESSFUL_STATUS = "The response to the command contains unsuccessful status: ";

	public static final String MESSAGE_NO_ENDPOINTS = "The device's list of active endpoints was not read during initialization. Try to refresh the device.";

	public static final String MESSAGE_NO_BINDING_ENTRIES = "The device returned no binding entries.";

	public static final String MESSAGE_DEVICE_SUCC_PING = "The device has radio connection.";

	public static final String MESSAGE_DEVICE_UNSUCC_PING = "The device does not have radio connection.";

	public static final String MESSAGE_INCORRECT_PARAMETERS = "The passed parameter(s) are not correct.";

	public static final String MESSAGE_REFRESH_ERROR_OCCURED = "Error occured while refreshing: ";

	public static final String MESSAGE_REFRESH_SUCCESSFUL = "Successfully refreshed the device.";

	public static final String MESSAGE_DEVICE_UPDATED = "Device updated: ";

	public static final String MESSAGE_UNRECOGNIZED_PARAMETER = "The passed parameter could not be recognized: ";

	public static final String MESSAGE_INCORRECT_ENDPOINT = "There is no active endpoint with the specified id on the specified device.";

	public static final String MESSAGE_NO_EVEN_TOPICS = "Please specify event topics for the event handler!";

	public static final String MESSAGE_UNRECOGNIZED_TOPIC = "Unrecognized topic: ";

	public static final String MESSAGE_UNEXPECTED_FORMAT = "Unexpected format of the command parameters!";

	public static final String MESSAGE_MISSING_FILTER = "Filter was expeted!";

	/**
	 * Prefix; the PID of the connection follows, and MESSAGE_DISCOVERY_FINISHED uses the same
	 * shape.
	 */
	public static final String MESSAGE_DISCOVERY_STARTED = "Device discovery was started for connection with PID: ";

	public static final String MESSAGE_DISCOVERY_FINISHED = "Device discovery was finished for connection with PID: ";

	public static final String MESSAGE_MISSING_TOPIC = "No topics passed. Subscription will not be added.";

	public static final String MESSAGE_NO_MULTICAST_FUNCTIONALITY = "The coordinator device does not support multicast.";

	public static final String MESSAGE_SUPPORTS_MULTICAST = "The selected coordinator connection supports sending multicast messages.";

	public static final String MESSAGE_SUPPORTS_UNICAST = "The selected coordinator connection supports sending unicast messages.";

	public static final String MESSAGE_SUPPORTS_BROADCAST = "The selected coordinator connection supports sending broadcast messages.";

	public static final String MESSAGE_WRONG_NUMBER_OF_ARGUMENTS = "Wrong number of arguments provided!";

	public static final String MESSAGE_FILE_PATH_INCORRECT = "Specified filepath is incorrect.";

	/**
	 * Prefix for the listener index; the three RSSI messages below are also followed by an index.
	 */
	public static final String MESSAGE_ADDED_RSSI_LISTENER = "Added a RSSI listener with index: ";

	public static final String MESSAGE_REMOVED_RSSI_LISTENER = "Removed RSSI listener with index: ";

	public static final String MESSAGE_REMOVED_RSSI_LISTENER_UNSUCCESSFULL = "Could not remove RSSI listener with index: ";

	public static final String MESSAGE_NO_RSSI_LISTENER = "No RSSI listener with index: ";

	public static final String MESSAGE_SPECIFY_RSSI_LISTENR_INDEX = "Please specify a valid index for the RSSI Listener you want to remove.";

}
