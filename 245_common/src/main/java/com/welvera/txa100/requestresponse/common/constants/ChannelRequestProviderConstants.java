/*
 * Holds string keys, with no behaviour, that name the entries of a channel request or response; a
 * private constructor keeps the class a pure holder of static constants.
 */
package com.welvera.txa100.requestresponse.common.constants;

public class ChannelRequestProviderConstants {

	
	/*
	 * Individual address apdu.
	 */
	public static final String INDIVIDUAL_ADDRESS = "individualAddress";
	
	/*
	 * Parameter apdu.
	 */
	public static final String PARAMETER = "parameter";
	
	/*
	 * LOCALIZATION CHANNEL
	 *   
	 */
	public static final String LOCALIZATION_CHANNEL = "channel";
	
	
	/*
	 * GroupAddress
	 */
	public static final String GROUP_ADDRESS = "groupAddress";
	
	/**
	 * Private so the constant holder is never instantiated; the constants are reached statically.
	 */
	private ChannelRequestProviderConstants() {}
	
	/* ************************************ */
	/*														*/
	/*	Request / Response class keys					*/
	/*														*/
	/* ************************************ */

	public static final String CHANNEL_PARAMETERS = "channel.params";
	
	/**
	 * Same text as LinkRequestConstants.OBJECTINDEX, so either constant reads the same entry.
	 */
	public static final String OBJECT_INDEX = "objectIndex";
	
	public static final String CHANNEL_ID = "channelId";
	
	public static final String CHANNEL_INDEX = "channelIndex";

	public static final String PRODUCT_PROFILE = "productProfile";
	
	public static final String DATAPOINTS_LIST = "dataPointsList";
	
	public static final String OFFSET = "offset";
	
	/**
	 * The key text is isPrivateParameter, not the constant name, so read the entry with this exact
	 * string.
	 */
	public static final String PRIVATE_PARAMETER = "isPrivateParameter";
	
	public static final String PRIVATE_PARAMETER_DEFAULT_VALUE = "privateParameterDefaultValue";
	
	public static final String PRIVATE_PARAMETER_SIZE = "privateParameterSize";

	public static final String CHANNEL_LABELS = "channelLabels";
	
	
	public static final String PROPERTY_ID = "propertyId";
	
	public static final String COUNT = "count";
	
	public static final String START_INDEX = "startIndex";
	
	public static final String DATA = "data";
	
}
