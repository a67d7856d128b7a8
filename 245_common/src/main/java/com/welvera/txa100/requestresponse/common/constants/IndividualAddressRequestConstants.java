package com.welvera.txa100.requestresponse.common.constants;

/**
 * Keys and request names used for reading and writing individual addresses.
 */
public class IndividualAddressRequestConstants {

	private IndividualAddressRequestConstants() {}
	
	
	/*
	 * serial number tapdu.
	 */
	public static final String SERIAL_NUMBER = "SerialNumber";

	/*
	 * individual address  tapdu.
	 */
	public static final String INDIVIDUAL_ADDRESS = "IndividualAddress";
	
	/*
	 * individual address pool size.
	 */
	public static final String ADDRESS_AVAILABLE = "AddressAvailable";

	/*
	 * writeIndividualAddressEB request key.
	 */
	public static final String REQUEST_WRITE_INDIVIDUAL_ADDRESS = "writeIndividualAddress";
	/*
	 * availableIndividualAddressTB request key.
	 */
	public static final String REQUEST_AVAILABLE_INDIVIDUAL_ADDRESS = "availableIndividualAddress";
	
	/*
	 * writeAddressProgMode request key.
	 */
	public static final String REQUEST_WRITE_ADDRESS_PROG_MODE = "writeAddressProgMode";

	/*
	 * readAddressesProgModeTB request key.
	 */
	public static final String REQUEST_READ_ADDRESSES_PROG_MODE = "readAddressesProgMode";

	/**
	 * The request key value is shorter than the constant name, so search by the value when tracing
	 * callers.
	 */
	public static final String REQUEST_CHECK_AND_WRITE_INDIVIDUAL_ADDRESS = "checkAndWriteAddress";

	
}
