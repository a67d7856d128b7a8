package com.zalnoren.mbs.impl.services.upnp.parser;

import java.util.List;

/**
 * This is a structure that contains all properties for a device service.
 */

public class ServiceProp {

	// UPnP attributes:

	// Holds the UPnP service type
	public String serviceType;
	
	// DeviceProp ID from ServiceProp tag
	public String id;
	
	// The UDN of the device that this service belongs to
	public String udn;

	// A control URL for this service
	public String cURL;
	
	// An event subscription URL for this service
	public String evURL;
	
	// A spec for this service
	public String scpdURL;
	
	// Holds the XML namespace of SCPDVersion tag
	public String version;

	// State Variables tables:
	
	// A list with all service state variables
	public List sst;
	
	// A list with all actions for that service
	public ActionProp[] actions;

}
// END OF ServiceProp.java
