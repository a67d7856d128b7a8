/*
 * Deprecated enum with the same names and string values as GroupLinkConstants. Each constant wraps
 * one string, which getValue returns. GroupLink and GroupLinkPropertiesValidator read their map
 * keys through it.
 */
package com.welvera.easy.link.constants;

@Deprecated
public enum LinkConstants {

	/**
	 * The topic constants are built from LINK_TOPIC_PREFIX.getValue(). This compiles only because
	 * the prefix constant is declared first. Moving a derived constant above its prefix would be
	 * an illegal forward reference.
	 */
	LINK_TOPIC_PREFIX("com/welvera/knxng/services/link/LinkEvent/"), LINK_ADDED_TOPIC(
			LINK_TOPIC_PREFIX.getValue() + "ADDED"), LINK_REMOVED_TOPIC(LINK_TOPIC_PREFIX.getValue() + "REMOVED"),
	LINK_UPDATED_TOPIC(LINK_TOPIC_PREFIX.getValue() + "UPDATED"),
	LINK_STEP_FINISHED_TOPIC(LINK_TOPIC_PREFIX.getValue() + "STEPFINISHED"),

	LINK_ADDRESS("link.address"), GROUP_LINK_ID("grouplink.id"), TRANSMITTER_ID("transmitter.id"),
	GROUP_LINK_ID_STRINGIFIED("grouplink.idString"), LINK_CONFIGURABLE_TYPE("Links"),
	LINK_INPUT_CHANNEL_DATAPOINTS_MAP_NAME("InputsChannelDatapoint"),
	LINK_OUTPUT_CHANNEL_DATAPOINTS_MAP_NAME("OutputsChannelDatapoint"), LINK_STATE_NAME("State"),
	LINK_GROUP_ADDRESS_NAME("GroupAddress"), LINK_OUTPUT_GROUP_ADDRESS_NAME("OutputGroupAddress"),
	LINK_GROUP_ADDRESS_SERIAL_NUMBER("InputGroupAddressSerialNumber"),
	LINK_OUTPUT_GROUP_ADDRESS_SERIAL_NUMBER("OutputGroupAddressSerialNumber"),
	LINK_GROUP_LINKS_NAME("GroupLinks"),

	/**
	 * Same pattern as the link topics: this prefix must stay above the five constants that append
	 * an action word to it.
	 */
	GROUP_LINK_TOPIC_PREFIX("com/welvera/knxng/services/link/GroupLinkEvent/"),
	GROUP_LINK_ADDED_TOPIC(GROUP_LINK_TOPIC_PREFIX.getValue() + "ADDED"),
	GROUP_LINK_REMOVED_TOPIC(GROUP_LINK_TOPIC_PREFIX.getValue() + "REMOVED"),
	GROUP_LINK_UPDATED_TOPIC(GROUP_LINK_TOPIC_PREFIX.getValue() + "UPDATED"),
	GROUP_LINK_FAILED_TOPIC(GROUP_LINK_TOPIC_PREFIX.getValue() + "FAILED"),
	GROUP_LINK_STEP_FINISHED_TOPIC(GROUP_LINK_TOPIC_PREFIX.getValue() + "STEPFINISHED"),

	GROUP_LINK_CREATION_DATE_LABEL("CreationDate"), GROUP_LINK_MODIFICATION_DATE_LABEL("ModificationDate"),
	GROUP_LINK_FUNCTION_ID("FunctionId"), GROUP_LINK_INPUT_CHANNELS_LABEL("InputChannels"),
	GROUP_LINK_OUTPUT_CHANNELS_LABEL("OutputChannels"), GROUP_LINK_LINKS_LABEL("Links"),
	GROUP_LINK_STATE_LABEL("State"),

	OUTPUT_CHANNEL_DATAPOINT("outputChannelInputDatapoint"), INPUT_CHANNEL_DATAPOINT("inputChannelOutputDatapoint"),
	DATAPOINT_ID("datapointId"), GROUP_ADDRESS("groupAddress"), LINK_ID("linkId"),

	LINK_STATE("linkState"),

	GROUP_LINK_OVERFLOW_PREDICTION("linkOverflowPrediction"), IS_OVERFLOW("isOverflow");

	/**
	 * Set once by the constructor and never changed afterwards.
	 */
	private String value;

	LinkConstants(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
