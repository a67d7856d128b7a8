package com.zalnoren.mbs.services.zigbee.zcl.general.metadata;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Template for the Time cluster metadata.<br>
 * This cluster provides a basic interface to a real-time clock.
 * It is expected that this cluster be implemented on at least one 
 * device in a system with a real-time clock powered for at least 
 * 24 hours in the event of a power outage. We suggest that the 
 * one such device be implemented on a main powered device capable 
 * of routing messages. For more information, refer to the Time 
 * Cluster specification from the Zigbee Standard.
 */
@ProviderType
public interface Time {
	
	/** Cluster id - 0x000a */
	int ID = 0x000a;
	
	/** IsSigned Supported A prfl UTCTime Attribute - 0x0000 */
	int TIME = 0x0000;
	
	/** Supported A prfl Map8 Attribute - 0x0001 */
	int TIME_STATUS = 0x0001;
	
	/** IsSigned Supported A prfl Int32 Attribute - 0x0002 */
	int TIME_ZONE = 0x0002;
	
	/** Supported A prfl Uns32 Attribute - 0x0003 */
	int DST_START = 0x0003;
	
	/** Supported A prfl Uns32 Attribute - 0x0004 */
	int DST_END = 0x0004;
	
	/** IsSigned Supported A prfl Uns32 Attribute - 0x0005 */
	int DST_SHIFT = 0x0005;
	
	/** IsSigned optional readonly (O)	Supported A prfl UTCTime Attribute - 0x0006 */
	int STANDARD_TIME = 0x0006;
	
	/** IsSigned optional readonly (O)	Supported A prfl LocalTime Attribute - 0x0007 */
	int LOCAL_TIME = 0x0007;
	
	/** IsSigned Supported A prfl UTCTime Attribute - 0x0008 */
	int LAST_SET_TIME = 0x0008;
	
	/** IsSigned Supported A prfl UTCTime Attribute - 0x0009 */
	int VALID_UNTIL_TIME = 0x0009;

}
