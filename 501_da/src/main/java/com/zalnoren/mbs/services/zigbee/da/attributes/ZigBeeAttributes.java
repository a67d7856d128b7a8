package com.zalnoren.mbs.services.zigbee.da.attributes;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Metadata constants for ZigBee Base Device.
 * 
 */
@ProviderType
public interface ZigBeeAttributes {
	
	/**
	 * The ZigBee namespace.
	 */
	String NAMESPACE = "zigbee.";
	
	// ------------------------------------------------------------------------
	// Code of the ZHA or ZLL device functionalities
	// ------------------------------------------------------------------------
	
	/** <code>integer</code>, <b>optional</b>, updatable:<code>true</code><br>
	 * For devices with application profile other than ZHA or ZLL, the cluster identifier represents the device functionalities. */
	String ATTRIBUTE_CLUSTER_IDENTIFIER = NAMESPACE + "cluster.identifier";
	
	// ------------------------------------------------------------------------
	// IAS Zone metadata
	// ------------------------------------------------------------------------
		
	/** <code>integer</code>, <b>optional</b>, updatable:<code>false</code><br>
	 * The IAS Zone enroll code. */
	String ATTRIBUTE_IAS_ZONE_ENROLL = NAMESPACE + "ias.zone.enroll";
}
