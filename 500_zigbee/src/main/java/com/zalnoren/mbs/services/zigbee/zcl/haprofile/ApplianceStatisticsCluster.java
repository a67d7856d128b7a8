package com.zalnoren.mbs.services.zigbee.zcl.haprofile;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Template for Appliance Statistics cluster metadata
 */
@ProviderType
public interface ApplianceStatisticsCluster {
	
	/**	 Cluster id - 0x0b03 */
	int ID = 0x0b03;
	
	/** Supported Info Prfl Uns32 Attribute - 0x0000 */
	int LOG_MAX_SIZE = 0x0000;
	
	/** Supported Info Prfl Uns8 Attribute - 0x0001 */
	int LOG_QUEUE_MAX_SIZE = 0x0001;
	
	/** Log Request Command */
	int LOG_REQUEST = 0x0;
	
	/** Log Queue Request Command */
	int LOG_QUEUE_REQUEST = 0x1;
	
	/** Log Notification Command */
	int LOG_NOTIFICATION = 0x0;
	
	/** Log Response Command */
	int LOG_RESPONSE = 0x1;
	
	/** Log Queue Response Command */
	int LOG_QUEUE_RESPONSE = 0x2;
	
	/** Statistics Available Command */
	int STATISTICS_AVAILABLE = 0x3;

}
