/*
 * Holds product request type names and the keys of their payload entries as plain string
 * constants.
 */
package com.welvera.txa100.requestresponse.common.constants;

public class ProductRequestConstants {

	private ProductRequestConstants() {}
	
	public static final String DD2 = "DD2";
	/**
	 * Capitalized IndividualAddress, equal to the same-named key of
	 * IndividualAddressRequestConstants but not to individualAddress in
	 * ChannelRequestProviderConstants.
	 */
	public static final String INDIVIDUAL_ADDRESS = "IndividualAddress";
	
	/*
	 * readDD2TB request key.
	 */
	public static final String REQUEST_READ_DD2 = "readDD2";
	
	/*
	 * readVirtualVersion request key.
	 */
	public static final String REQUEST_READ_VERSION = "readVersion";
	
	/*
	 * readProductSerialNumber request key.
	 */
	public static final String REQUEST_READ_PRODUCT_SERIAL_NUMBER = "readProductSerialNumber";
	
	/**
	 * The plural keys INDIVIDUAL_ADDRESSES and SERIAL_NUMBERS are separate strings from the
	 * singular ones, so each form must be read with its own key.
	 */
	public static final String REQUEST_READ_PRODUCT_SERIAL_NUMBERS = "readProductSerialNumbers";
	
	public static final String REQUEST_PRODUCT_WRITE_LABEL = "requestProductWriteLabel";
	public static final String REQUEST_PRODUCT_READ_LABEL = "requestProductReadLabel";
	
	public static final String REQUEST_PRODUCT_WRITE_REPEATER = "requestProductWriteRepeater";	
	
	/**
	 * Label value, type and object index are kept under three separate keys.
	 */
	public static final String PRODUCT_LABEL_VALUE = "productLabelValue";
	public static final String PRODUCT_LABEL_TYPE = "productLabelType";
	public static final String PRODUCT_LABEL_OBJECT_INDEX = "productLabelObjectIndex";
	public static final String PRODUCT_ERROR_EXCEPTION = "productErrorException";
	public static final String PRODUCT_REPEATER = "productRepeater";
	public static final String INDIVIDUAL_ADDRESSES = "IndividualAddresses";
	public static final String SERIAL_NUMBERS = "SerialNumbers";
	
}
