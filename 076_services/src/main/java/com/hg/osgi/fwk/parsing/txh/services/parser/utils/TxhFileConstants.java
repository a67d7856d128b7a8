package com.hg.osgi.fwk.parsing.txh.services.parser.utils;

/**
 * Constants contained in a Txh binary file<br>
 *
 */
public class TxhFileConstants {
	
	private TxhFileConstants(){}

	/*TXH Files constants*/
	/**
	 * "TXH" file extension
	 */
	public static final String TXH_FILE_EXTENSION = ".TXH";
	/**
	 * Value of the translation v4
	 */
	public static final int TRANSLATION_V4 = 2048; //0x000800
	/** 
	 * Maximum number of Products in a file
	 */
	public static final int MAX_PRODUCTS_NUMBER = 500;
	/** 
	 * Maximum number of Channels in a file
	 */
	public static final int MAX_CHANNELS_NUMBER = 1000;
	/** 
	 * Maximum number of Location Channels in a file
	 */
	public static final int MAX_CHANNELS_LOCALIZATION_NUMBER = 250;

	/*TXH Files offsets*/
	/**
	 * Offset for file type in V3 TXH files
	 */
	public static final int FILE_TYPE_OFFSET_V3 = 0x000000;
	/**
	 * Offset for installation in V3 TXH files 
	 */
	public static final int INSTALL_OFFSET_V3 = 0x000020;

	/**
	 * Offset for products in V3 TXH files 
	 */
	public static final int PRODUCT_OFFSET_V3 = 0x000400;

	/**
	 * Offset for channels in V3 TXH files 
	 */
	public static final int CHANNEL_OFFSET_V3 = 0x00B000;

	/**
	 * Offset for links in V3 TXH files 
	 */
	public static final int COUPLER_OFFSET_V3 = 0x01D000;

	/**
	 * Offset for connections in V3 TXH files 
	 */
	public static final int CONNECTION_OFFSET_V3 = 0x020000;
	
	/*Others constants*/
	/** 
	 * Translation for V3 TXH files
	 */
	public static final int TRANSLATION_V3 = 0x000040;

	/** 
	 * Number of Filter Found Flags for a channel
	 */
	public static final int NB_FILTER_FLAG = 10;

	/** 
	 * Number of Filters for a product
	 */
	public static final int NB_FILTER = 50;
}
