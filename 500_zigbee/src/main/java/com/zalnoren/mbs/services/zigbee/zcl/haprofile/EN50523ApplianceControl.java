package com.zalnoren.mbs.services.zigbee.zcl.haprofile;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Template for EN50523 Appliance Control cluster metadata
 */
@ProviderType
public interface EN50523ApplianceControl {
	
	/** Cluster id - 0x001b */
	int ID = 0x001b;
	
	/** Zcl datatype UTCTime Attribute - 0x0000 */
	int START_TIME = 0x0000;
	
	/** Zcl datatype UTCTime Attribute - 0x0001 */
	int FINISH_TIME = 0x0001;
	
	/** Zcl datatype Uns24 Attribute - 0x0002 */
	int REMAINING_TIME = 0x0002;
	
	/** Execution of a Command */
	int EXECUTION_OF_A_COMMAND = 0x00;
	
	/** Signal State */
	int SIGNAL_STATE = 0x01;
	
	/** Write Functions */
	int WRITE_FUNCTIONS = 0x02;
	
	/** Overload Pause Resume */
	int OVERLOAD_PAUSE_RESUME = 0x03;
	
	/** Overload Pause */
	int OVERLOAD_PAUSE = 0x04;
	
	/** Overload Warning */
	int OVERLOAD_WARNING = 0x05;
	
	/** Signal State Response */
	int SIGNAL_STATE_RESPONSE = 0x00;
	
	/** Signal State Notification */
	int SIGNAL_STATE_NOTIFICATION = 0x01;

}
