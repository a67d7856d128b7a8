package com.zalnoren.mbs.services.zigbee.zcl.haprofile;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Template for the Power Profile Cluster metadata.
 * The server Power Profile cluster serves the scheduling of device field use.
 * Related commands are co-ordinated with the pricing cluster.
 */
@ProviderType
public interface PowerProfileCluster {

	/**	 Cluster id - 0x001a */
	int ID = 0x001a;

	/**	 Supported Info Prfl Uns8 Attribute - 0x0000*/
	int TOTAL_PROFILE_NUM = 0x0000;
	/**	 Supported Info Prfl Bool Attribute - 0x0001*/
	int MULTIPLE_SCHEDULING = 0x0001;
	/**	 Supported Info Prfl Enum8 Attribute - 0x0002*/
	int ENERGY_FORMATTING = 0x0002;
	/**	 Supported Info Prfl Bool Attribute - 0x0003*/
	int ENERGY_REMOTE = 0x0003;
	/**	 Supported Info Prfl Uns8 Attribute - 0x0004*/
	int SCHEDULE_MODE = 0x0004;

	//CLIENT TO SERVER
	/**	 Power Profile Request Command  - 0x00 */
	int POWER_PROFILE_REQUEST = 0x0;
	/** Power Profile State Request Command  - 0x01 */
	int POWER_PROFILE_STATE_REQUEST = 0x1; 
	/** Get Power Profile Price Response Command  - 0x02 */
	int GET_POWER_PROFILE_PRICE_RESPONSE = 0x2;
	/** Get Overall Schedule Price Response Command  - 0x03 */
	int GET_OVERALL_SCHEDULE_PRICE_RESPONSE = 0x3;
	/** Energy Phases Schedule Notification Command  - 0x04 */	
	int ENERGY_PHASES_SCHEDULE_NOTIFICATION = 0x4; 
	/** Energy Phases Schedule Response Command  - 0x05 */	
	int ENERGY_PHASES_SCHEDULE_RESPONSE = 0x5;
	/** Power Profile Schedule Constraints Request Command  - 0x06 */
	int POWER_PROFILE_SCHEDULE_CONSTRAINTS_REQUEST = 0x6;
	/** Energy Phases Schedule State Request Command  - 0x07 */
	int ENERGY_PHASES_SCHEDULE_STATE_REQUEST = 0x7; 
	/** Get Power Profile Price Extended_Response Command  - 0x08 */	
	int GET_POWER_PROFILE_PRICE_EXTENDED_RESPONSE = 0x8;	

	//SERVER TO CLIENT
	/**	 Power Profile Notification Command  - 0x00 */
	int POWER_PROFILE_NOTIFICATION = 0x00;
	/**	 Power Profile Response Command  - 0x01 */
	int POWER_PROFILE_RESPONSE = 0x01;
	/**	 Power Profile State Response Command  - 0x02 */
	int POWER_PROFILE_STATE_RESPONSE = 0x02;
	/**	 Get Power Profile Price Command  - 0x03 */
	int GET_POWER_PROFILE_PRICE = 0x03;
	/**	 Power Profile State Notification Command  - 0x04 */
	int POWER_PROFILE_STATE_NOTIFICATION = 0x04;
	/**	 Get Overall Schedule Price Command  - 0x05 */
	int GET_OVERALL_SCHEDULE_PRICE = 0x05;
	/**	 Energy Phases Schedule Request Command  - 0x06 */
	int ENERGY_PHASES_SCHEDULE_REQUEST = 0x06;
	/**	 Energy Phases Schedule State Response Command  - 0x07 */
	int ENERGY_PHASES_SCHEDULE_STATE_RESPONSE = 0x07;
	/**	 Energy Phases Schedule State Notification Command  - 0x08 */
	int ENERGY_PHASES_SCHEDULE_STATE_NOTIFICATION = 0x8; 
	/**	 Power Profile Schedule Constraints Notification Command  - 0x09 */
	int POWER_PROFILE_SCHEDULE_CONSTRAINTS_NOTIFICATION = 0x9;
	/**	 Power Profile Schedule Constraints Response Command  - 0x0a */
	int POWER_PROFILE_SCHEDULE_CONSTRAINTS_RESPONSE = 0xa; 
	/**	 Get Power Profile Price Extended Command  - 0x0b */
	int GET_POWER_PROFILE_PRICE_EXTENDED = 0xb;

}
