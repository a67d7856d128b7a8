package com.zalnoren.mbs.services.upnp;

/**
 * The consts related to the UPnP subsystem.
 * 
 *
 */
public interface UPnPConstants {
	
	/**
	 * The property describing the supported IP 
	 */
	public static final String DEVICE_IP = "UPnP.device.IP";
	
	/**
	 * The property describing the supported port 
	 */
	public static final String DEVICE_PORT = "UPnP.device.PORT";
	
	
	 /**
	  * Property key for UPnP ports in use; unlike the keys above it has the mbs. prefix.
	  */
	 public static final String UPNP_USED_PORTS_PROPERTY = "mbs.upnp.used.ports"; 
}
