/*
 * Declares the Smart Energy profile id 0x0109 and the device ids used within that profile, as
 * constants only.
 */
package com.zalnoren.mbs.services.zigbee.zcl.seprofile;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This interface defines constants for Smart Energy profile device identifiers
 */
@ProviderType
public interface SmartEnergy {
	public static final int ID = 0x0109;
	
	public static final int METERING_DEVICE 				= 0x0501;
	public static final int IN_PREMISE_DISPLAY_DEVICE 		= 0x0502;
	public static final int PCT_DEVICE           			= 0x0503;
	public static final int SMART_APPLIANCE      			= 0x0505;
	public static final int PREPAYMENT_TERMINAL  			= 0x0506;
	/**
	 * Device ids 0x0500 to 0x0506 are all present but listed out of numeric order; RANGE_EXTENDER
	 * at 0x0008 lies outside that run.
	 */
	public static final int RANGE_EXTENDER 					= 0x0008;
	public static final int ENERGY_SERVICE_PORTAL			= 0x0500;
	public static final int LOAD_CONTROL_DEVICE				= 0x0504;
}
