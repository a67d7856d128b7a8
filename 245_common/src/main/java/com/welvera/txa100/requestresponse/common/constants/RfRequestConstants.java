package com.welvera.txa100.requestresponse.common.constants;

/**
 * Request names and keys for the RF discovery, addressing and reset workflows.
 */
public class RfRequestConstants {

	private RfRequestConstants() {}
	
	
	/*
	 * serial number tapdu.
	 */
	public static final String SERIAL_NUMBER = "SerialNumber";

	/*
	 * individual address  tapdu.
	 */
	public static final String INDIVIDUAL_ADDRESS = "IndividualAddress";
	
	/**
	 * Parameter keys, as opposed to the request names below.
	 */
	public static final String COUPLER = "coupler";
	
	public static final String COUPLER_CONFIGURATION = "couplerConfiguration";
	
	public static final String PINCODE = "pincode";
	
	public static final String PRODUCT = "product";
	
	public static final String REPEATER = "repeater";
	
	public static final String COUPLER_DISCOVER = "couplerDiscover";
	
	/*
	 * launchRFTopologyDiscoveryMacro request key.
	 */
	public static final String LAUNCH_RF_DISCOVERY = "discoverRfProducts";
	
	/*
	 * READ_RF_DISCOVERY_RESULTS_AND_CONFIGURE_PIN_CODE request key.
	 */
	public static final String READ_RF_DISCOVERY_RESULTS_AND_CONFIGURE_PIN_CODE = "readRfResults";
	
	/*
	 * SET_RF_PRODUCTS_IN_PROG_MODE request key.
	 */
	public static final String SET_RF_PRODUCTS_IN_PROG_MODE = "setRfProductsInProgMode";
	
	/*
	 * WRITE_INDIVIDUAL_ADDRESS request key.
	 */
	public static final String WRITE_INDIVIDUAL_ADDRESS = "writeRfIndividualAddress";
	
	/*
	 * WRITE_DOMAIN_ADDRESS request key.
	 */
	public static final String WRITE_DOMAIN_ADDRESS = "readRfDomainAddress";
	
	/*
	 * SET_PRODUCT_MODE_TX100 request key.
	 */
	public static final String SET_PRODUCT_MODE_TX100 = "setProductModeTX100";
	
	/*
	 * SET_COUPLER_ADDRESSING_ON request key.
	 */
	public static final String SET_COUPLER_ADDRESSING_ON = "setCouplerAddressingOn";
	
	/*
	 * SET_COUPLER_ADDRESSING_OFF request key.
	 */
	public static final String SET_COUPLER_ADDRESSING_OFF = "setCouplerAddressingOff";
	
	/*
	 * RF_CHECK_PRODUCT_RESET request key.
	 */
	public static final String RF_CHECK_PRODUCT_RESET = "readIABySN";
	
	/*
	 * READ_RF_CODE_PIN request key.
	 */
	public static final String READ_RF_CODE_PIN = "readRfCodePin";
	
	/*
	 * WRAP_UP_RF_RESET request key.
	 */
	public static final String WRAP_UP_RF_RESET = "wrapUpRfReset";
	
	/*
	 * RESET_RF_UNKNOWN_PRODUCTS request key.
	 */
	public static final String RESET_RF_UNKNOWN_PRODUCTS = "resetUnknownRfProducts";
	
	/*
	 * READ_DOA_RECORD request key.
	 */
	public static final String READ_DOA_RECORD = "getProductToReset";

	/*
	 * individualAddressRfAvailable request key.
	 */
	public static final String INDIVIDUAL_ADDRESS_RF_AVAILABLE = "individualAddressRfAvailable";
	
	/**
	 * Check RF product after reset macro request key.
	 */
	public static final String RF_CHECK_RESET_WORKFLOW = "rfCheckReset";
	
	/**
	 * Pincode DA IA MACRO request key.
	 */
	public static final String RF_PINCODE_DA_IA_WORKFLOW = "rfPincodeDaIa";
	
	/**
	 * RF Reset Macro request key.
	 */
	public static final String RF_RESET_WORKFLOW = "rfResetWorkflow";
	
	/**
	 * RF Reset for Product Download.
	 */
	public static final String RF_RESET_FOR_PRODUCT_DOWNLOAD = "rfResetForProductDownload";
	
	/**
	 * RF Relearn.
	 */
	public static final String LAUNCH_RF_RELEARN = "relearnRfProducts";
	
	/**
	 * Read RF Relearn results.
	 */
	public static final String READ_RF_RELEARN_RESULTS = "readRfRelearnResults";
	
	/*
	 * Pin code.
	 */
	public static final String SET_PIN_CODE = "setPinCode";
	
	/*
	 * Serial number.
	 */
	public static final String READ_SERIALNUMBER = "rfReadSerialNumber";
	
	/*
	 * Get repeater configuration.
	 */
	public static final String RF_READ_REPEATER = "rfRelearnRepeater";
	
	/*
	 * Translations load.
	 */
	public static final String LOAD_TRANSLATIONS = "rfLoadCouplerTranslations";
	
	/*
	 * Put in ready state.
	 */
	public static final String CONVERT_TO_READY = "rfConvertToReady";
}
