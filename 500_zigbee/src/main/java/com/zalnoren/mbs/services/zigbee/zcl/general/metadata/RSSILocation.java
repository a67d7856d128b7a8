package com.zalnoren.mbs.services.zigbee.zcl.general.metadata;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Template for the RSSI Location cluster metadata.
 */
@ProviderType
public interface RSSILocation {
	
	/** Cluster id - 0x000b */
	int ID =                      0x000b;
	
	/** IsSigned Supported A prfl Enum8 Attribute - 0x0000 */
	int LOCATION_TYPE =           0x0000;
	
	/** IsSigned Supported A prfl Enum8 Attribute - 0x0001 */
	int LOCATION_METHOD =         0x0001;
	
	/** IsSigned Supported A prfl Uns8 Attribute - 0x0002 */
	int LOCATION_AGE =            0x0002;
	
	/** IsSigned Supported A prfl Uns8 Attribute - 0x0003 */
	int QUALITY_MEASURE =         0x0003;
	
	/** IsSigned Supported A prfl Uns8 Attribute - 0x0004 */
	int NUMBER_OF_DEVICES =       0x0004;
	
	/** IsSigned Supported A prfl Int16 Attribute - 0x0010 */
	int COORDINATE_1 =            0x0010;
	
	/** IsSigned Supported A prfl Int16 Attribute - 0x0011 */
	int COORDINATE_2 =            0x0011;
	
	/** IsSigned Supported A prfl Int16 Attribute - 0x0012 */
	int COORDINATE_3 =            0x0012;
	
	/** IsSigned Supported A prfl Int16 Attribute - 0x0013 */
	int POWER =                   0x0013;
	
	/** IsSigned Supported A prfl Uns16 Attribute - 0x0014 */
	int PATH_LOSS_EXPONENT =      0x0014;
	
	/** IsSigned Supported A prfl Uns16 Attribute - 0x0015 */
	int REPORTING_PERIOD =        0x0015;
	
	/** IsSigned Supported A prfl Uns16 Attribute - 0x0016 */
	int CALCULATION_PERIOD =      0x0016;
	
	/** IsSigned Supported A prfl Uns8 Attribute - 0x0017 */
	int NUMBER_RSSI_MEASUREMENTS =0x0017;
	
	
	/** Set Absolute Location Command*/
	int SET_ABSOLUTE_LOCATION              = 0x00;
	
	/** Set Device Configuration*/
	int SET_DEVICE_CONFIGURATION           = 0x01;
	
	/** Get Device Configuration*/
	int GET_DEVICE_CONFIGURATION           = 0x02;
	
	/** Get Location Data*/
	int GET_LOCATION_DATA                  = 0x03;
	
	/** Device Configuration Response*/
	int DEVICE_CONFIGURATION_RSP           = 0x00;
	
	/** Location Data Response*/
	int LOCATION_DATA_RSP                  = 0x01;
	
	/** Location Data Notification*/
	int LOCATION_DATA_NOTIFICATION         = 0x02;
	
	/** Compact Location Data Notification*/
	int COMPACT_LOCATION_DATA_NOTIFICATION = 0x03;
	
	/** RSSI Ping*/
	int RSSI_PING                          = 0x04;
	
	/** RSSI Request*/
	int RSSI_REQUEST                       = 0x05;
	
	/** Report RSSI Measurements*/
	int REPORT_RSSI_MEASUREMENTS           = 0x06;
	
	/** Request Own Location*/
	int REQUEST_OWN_LOCATION               = 0x07;

}
