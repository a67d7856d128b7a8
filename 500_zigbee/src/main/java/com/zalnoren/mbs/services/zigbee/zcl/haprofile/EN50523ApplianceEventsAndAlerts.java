package com.zalnoren.mbs.services.zigbee.zcl.haprofile;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Template for EN50523 Appliance Events and Alerts cluster metadata
 */
@ProviderType
public interface EN50523ApplianceEventsAndAlerts {
	 
	/** Cluster id - 0x0b02 */
	int ID = 0x0b02;
	
	/** Get Alerts Command */
	int GET_ALERTS = 0x00;
	
	/** Get Alerts Response Command */
	int GET_ALERTS_RESPONSE = 0x00;
	
	/** Alerts Notifications Command */
	int ALERTS_NOTIFICATION = 0x01;
	
	/** Event Notification Command */
	int EVENT_NOTIFICATION = 0x02;
	  
}
