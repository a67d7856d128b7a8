package com.zalnoren.mbs.services.zigbee.zcl.haprofile;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Template for the Poll Control cluster metadata. <br>
 * This cluster provides attributes and command for setting up the use of
 * the Long Poll and Fast Poll features of a device.
 */
@ProviderType
public interface PollControl {
	
	/** Cluster id - 0x0020 */
	int ID = 0x0020;
	
	/** IsSigned optional readonly (M)	Supported A prfl Uns32 Attribute - 0x0000 */
	int CHECKIN_INTERVAL = 0x0000;
	
	/** Supported A prfl Uns32 Attribute - 0x0001 */
	int LONG_POLL_INTERVAL = 0x0001;
	
	/** Supported A prfl Uns16 Attribute - 0x0002 */
	int SHORT_POLL_INTERVAL = 0x0002;
	
	/** Supported A prfl Uns16 Attribute - 0x0003 */
	int FAST_POLL_TIMEOUT = 0x0003;
	
	/** IsSigned optional readonly (O)	Supported A prfl Uns32 Attribute - 0x0004 */
	int CHECKIN_INTERVAL_MIN = 0x0004;
	
	/** Supported A prfl Uns32 Attribute - 0x0005 */
	int LONG_POLL_INTERVAL_MIN = 0x0005;
	
	/** Supported A prfl Uns16 Attribute - 0x0006 */
	int FAST_POLL_TIMEOUT_MAX = 0x0006;
	
	/** Client to Server Commands */

	/** Check-in Response command - 0x00 */
	int CHECKIN_RESPONSE          = 0x00;
	
	/** Fast Poll Stop command - 0x01 */
	int FAST_POLL_STOP            = 0x01;
	
	/** Set Long Poll Interval command - 0x02 */
	int SET_LONG_POLL_INTERVAL    = 0x02;	
	
	/** Set Short Poll Interval command - 0x03 */
	int SET_SHORT_POLL_INTERVAL    = 0x03;
	
	
	/** Server to Client Commands */

	/** Checkin command - 0x00 */
	int CHECKIN                    = 0x00;

}
