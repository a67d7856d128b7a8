/*
 * Collects the request type names, request entry keys and link action names used by link requests,
 * as static string constants only.
 */
package com.welvera.txa100.requestresponse.common.constants;

public class LinkRequestConstants {

	/**
	 * Private so the holder is never instantiated.
	 */
	private LinkRequestConstants() {}
	
	/**
	 * writeTranslationsTB request key.
	 */
	public static final String WRITE_TRANSLATION = "writeTranslation";
	
	/**
	 * resetTranslationsTB request key.
	 */
	public static final String REMOVE_TRANSLATION = "removeTranslation";
	
	public static final String LINK = "link";
	
	public static final String DATAPOINT = "datapoint";
	
	public static final String DATAPOINT_ID = "datapointId";
	
	public static final String DATAPOINT_CATALOG_ID = "datapointCatalogId";
	
	public static final String GROUPADDRESS = "groupAddress";
	
	public static final String GROUPADDRESSTYPE = "groupAddressType";
	
	/**
	 * The key text is linkAction, distinct from LocalizationRequestConstants.ACTION, whose text is
	 * action.
	 */
	public static final String ACTION = "linkAction";
	
	/**
	 * Add GA LoD.
	 */
	public static final String ADD_GROUPADDRESS = "addGroupAddress";
	
	/**
	 * Add GA supervision LoD.
	 */
	public static final String ADD_GROUPADDRESS_SUPERVISION = "addGroupAddressSupervision";
	
	/**
	 * Add GA localization LoD.
	 */
	public static final String ADD_GROUPADDRESS_LOCALIZATION = "addGroupAddressLocalization";
	
	/**
	 * Remove GA from product LoD.
	 */
	public static final String REMOVE_GROUPADDRESS = "removeGroupAddress";
	
	/**
	 * Remove GA from product and supervision LoD.
	 */
	public static final String REMOVE_GROUPADDRESS_SUPERVISION = "removeGroupAddressSupervision";
	
	/**
	 * Remove GA from product and default link LoD.
	 */
	public static final String REMOVE_GROUPADDRESS_DEFAULT_LINK = "removeGroupAddressDefaultLink";
	
	/**
	 * Same text as ChannelRequestProviderConstants.OBJECT_INDEX; likewise PRODUCT_PROFILE,
	 * PROPERTY_ID and GROUPADDRESS equal their counterparts in that class.
	 */
	public static final String OBJECTINDEX = "objectIndex";
	
	public static final String INDIVIDUALADDRESS = "individualAddress";
	
	public static final String PRODUCT_PROFILE = "productProfile";
	
	public static final String PROPERTY_ID = "propertyId";
	
	public static final String BASE_OFFSET = "baseOffset";
	
	/**
	 * Lowercase serialNumber, unlike the SerialNumber key in IndividualAddressRequestConstants, so
	 * the two strings are not equal.
	 */
	public static final String SERIAL_NUMBER = "serialNumber";
	
	public static final String PRODUCT_ID = "productId";
	
	/**
	 * Value channelid is all lowercase, not the channelId of ChannelRequestProviderConstants, so
	 * the two keys never match each other.
	 */
	public static final String CHANNEL_ID = "channelid";
	
	public static final String CHANNEL_MEDIA_TYPE = "mediaType";

	/**
	 * The channel and datapoint direction flags are four separate keys, one each for input and
	 * output.
	 */
	public static final String IS_INPUT_CHANNEL = "isInputChannel";
	
	public static final String IS_OUTPUT_CHANNEL = "isOutputChannel";
	
	public static final String IS_INPUT_DATAPOINT = "isInputDataPoint";
	
	public static final String IS_OUTPUT_DATAPOINT = "isOutputDataPoint";
	
	public static final String FACTORY = "linkRequestManagerFactory";
	
}
