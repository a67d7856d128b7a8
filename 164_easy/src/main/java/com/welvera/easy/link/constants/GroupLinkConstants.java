/*
 * String constants shared by the link code: event topic names, event property keys, and labels for
 * the keys of group link and link property maps. Each topic is a common prefix plus an action
 * word. The values match those of the same names in the LinkConstants enum, which GroupLink and
 * its validator still read.
 */
package com.welvera.easy.link.constants;

public class GroupLinkConstants {

	/**
	 * The empty private constructor stops instantiation, so the class only holds constants.
	 */
	private GroupLinkConstants() {

	}

	/**
	 * Every link topic is this prefix plus an action word, so LINK_ADDED_TOPIC ends in
	 * "LinkEvent/ADDED".
	 */
	public static final String LINK_TOPIC_PREFIX = "com/welvera/knxng/services/link/LinkEvent/";
	public static final String LINK_ADDED_TOPIC = LINK_TOPIC_PREFIX + "ADDED";
	public static final String LINK_REMOVED_TOPIC = LINK_TOPIC_PREFIX + "REMOVED";
	public static final String LINK_UPDATED_TOPIC = LINK_TOPIC_PREFIX + "UPDATED";
	public static final String LINK_STEP_FINISHED_TOPIC = LINK_TOPIC_PREFIX + "STEPFINISHED";
	public static final String LINK_ADDRESS = "link.address";
	public static final String GROUP_LINK_ID = "grouplink.id";
	public static final String TRANSMITTER_ID = "transmitter.id";
	public static final String GROUP_LINK_ID_STRINGIFIED = "grouplink.idString";
	/**
	 * This has the same value, "Links", as GROUP_LINK_LINKS_LABEL, but the two names serve
	 * different roles.
	 */
	public static final String LINK_CONFIGURABLE_TYPE = "Links";
	public static final String LINK_INPUT_CHANNEL_DATAPOINTS_MAP_NAME = "InputsChannelDatapoint";
	public static final String LINK_OUTPUT_CHANNEL_DATAPOINTS_MAP_NAME = "OutputsChannelDatapoint";
	/**
	 * GROUP_LINK_STATE_LABEL has the same "State" value.
	 */
	public static final String LINK_STATE_NAME = "State";
	public static final String LINK_GROUP_ADDRESS_NAME = "GroupAddress";
	public static final String LINK_OUTPUT_GROUP_ADDRESS_NAME = "OutputGroupAddress";
	public static final String LINK_GROUP_ADDRESS_SERIAL_NUMBER = "InputGroupAddressSerialNumber";
	public static final String LINK_OUTPUT_GROUP_ADDRESS_SERIAL_NUMBER = "OutputGroupAddressSerialNumber";
	public static final String LINK_GROUP_LINKS_NAME = "GroupLinks";

	/**
	 * Group link topics use their own prefix, and they add a FAILED topic that link topics don't
	 * have.
	 */
	public static final String GROUP_LINK_TOPIC_PREFIX = "com/welvera/knxng/services/link/GroupLinkEvent/";
	public static final String GROUP_LINK_ADDED_TOPIC = GROUP_LINK_TOPIC_PREFIX + "ADDED";
	public static final String GROUP_LINK_REMOVED_TOPIC = GROUP_LINK_TOPIC_PREFIX + "REMOVED";
	public static final String GROUP_LINK_UPDATED_TOPIC = GROUP_LINK_TOPIC_PREFIX + "UPDATED";
	public static final String GROUP_LINK_FAILED_TOPIC = GROUP_LINK_TOPIC_PREFIX + "FAILED";
	public static final String GROUP_LINK_STEP_FINISHED_TOPIC = GROUP_LINK_TOPIC_PREFIX + "STEPFINISHED";

	/**
	 * These are the keys GroupLink writes in toMap and reads in fromMap, through the enum
	 * constants of the same names.
	 */
	public static final String GROUP_LINK_CREATION_DATE_LABEL = "CreationDate";
	public static final String GROUP_LINK_MODIFICATION_DATE_LABEL = "ModificationDate";
	public static final String GROUP_LINK_FUNCTION_ID = "FunctionId";
	public static final String GROUP_LINK_INPUT_CHANNELS_LABEL = "InputChannels";
	public static final String GROUP_LINK_OUTPUT_CHANNELS_LABEL = "OutputChannels";
	public static final String GROUP_LINK_LINKS_LABEL = "Links";
	public static final String GROUP_LINK_STATE_LABEL = "State";

	public static final String OUTPUT_CHANNEL_DATAPOINT = "outputChannelInputDatapoint";
	public static final String INPUT_CHANNEL_DATAPOINT = "inputChannelOutputDatapoint";
	public static final String DATAPOINT_ID = "datapointId";
	public static final String GROUP_ADDRESS = "groupAddress";
	public static final String LINK_ID = "linkId";

	public static final String LINK_STATE = "linkState";

	public static final String GROUP_LINK_OVERFLOW_PREDICTION = "linkOverflowPrediction";
	public static final String IS_OVERFLOW = "isOverflow";

}
