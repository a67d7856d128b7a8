package com.welvera.txa100.requestresponse.common.constants;

/**
 * Request names and keys for reading and writing parameters and labels.
 */
public class ParameterRequestConstants {

	private ParameterRequestConstants() {}
	
	/**
	 * writeParameterTB request key.
	 */
	public static final String WRITE_PARAMETER = "writeParameter";
	
	/**
	 * readParameterTB request key.
	 */
	public static final String READ_PARAMETER = "readParameter";
	
	/**
	 * Same text as ChannelRequestProviderConstants.PARAMETER.
	 */
	public static final String PARAMETER = "parameter";
	
	/**
	 * Lower case "individualAddress" here, while IndividualAddressRequestConstants uses
	 * "IndividualAddress". These keys are not interchangeable.
	 */
	public static final String INDIVIDUAL_ADDRESS = "individualAddress";

	/**
	 * writeParameterToProductAMTB request key.
	 */
	public static final String PRODUCT_AM_WRITE_PARAMETER = "writeParameterToProductAM";
	
	/**
	 * readParameterFromProductAM request key.
	 */
	public static final String PRODUCT_AM_READ_PARAMETER = "readParameterFromProductAM";
	
	/**
	 * readGroupAddressesTB request key.
	 */
	public static final String READ_GROUP_ADDRESSES = "readGroupAddresses";

	/**
	 * requestChannelWriteLabel request key.
	 */
	public static final String WRITE_LABELS = "requestChannelWriteLabel";

	/**
	 * Write Init Parameter Frame LoD.
	 */
	public static final String WRITE_INIT_PARAMETER_FRAME = "writeInitParameterFrames";

	/**
	 * requestChannelReadLabels request key.
	 */
	public static final String READ_LABELS = "requestChannelReadLabels";

	
}
