package com.zalnoren.mbs.impl.services.upnp.parser;

import java.net.InetAddress;
import java.util.Dictionary;
import java.util.Map;

/**
 * This is a structure that holds all properties for a device.
 *
 */

public class DeviceProp {

	// UPnP attributes:

	// UPnP spec. version used for this device description xml ( 1.0 )
	public String version;

	// defines a Unique Device Name 
	public String udn = null;
	
	// holds a short description for end user
	public String friendly = null;
	
	// holds the name of the manufacturer
	public String man = null;
	
	// holds the manufacturer's web site.
	public String manURL = null;
	
	// holds the name of the model
	public String modelName = null;
	
	// holds a long description for end user.
	public String modelDes = null;
	
	// holds the model number
	public String modelNumber = null;
	
	// URL to the web site for this model
	public String modelURL = null;
	
	// URL to a user interface for configuring a specific device.
	public String pURL = "";
	
	// The serial number of this device
	public String serialNum = null;
	
	// holds the UPnP device short type name.
	public String upc = null;

	// UPnP device type for this device 
	public String deviceType = null;
	
	// Holds the base url of this device.
	public String urlBase = null;
	
	// Indicates if this is a root device
	public boolean isRoot = false;

	//holds the xDLNADOC attribute 
	public String xDlnadoc;
	
	// additional attributes for extension sensors
	public Map еxtProps;
	
	// All device icon properties
	public IconProp[] icons = EMPTY_ARRAY_ICON_PROP;
	
	// All embedded devices properties
	public DeviceProp[] embedded = EMPTY_ARRAY_DEV_PROP;
	
	// All controlled services properties
	public ServiceProp[] services = null;
	
	// Other attributes not specified by UPnP spec.
	
	// Holds the network interface through which this device is discovered.
	public InetAddress iface = null;
	
	// Holds the name of the dcpd.xml file
	public String dcpdUrl;
	
	// Holds the parent udn of this device
	public String parentUDN;
	
	// Holds the locale of this device
	public String locale;
	
	// Hold the IP address of the device
	public String deviceIP = null;
	
	// Hold the port for the device xml desription
	public int devicePort = -1;
	
	// This holds the dowe compliant information of this device
	public Dictionary preGenProps;
	
// ----------------------Private fields-----------------------

	private final static DeviceProp[] EMPTY_ARRAY_DEV_PROP = new DeviceProp [] {};
	/**
	 * The shared empty arrays let icons and embedded default to empty rather than null, so callers
	 * can loop over them without a null check; services has no such default and starts as null.
	 * Because these arrays are shared by every instance, elements must never be written into them,
	 * only the field replaced.
	 */
	private final static IconProp[] EMPTY_ARRAY_ICON_PROP = new IconProp[] {};
}
// END OF DeviceProp
