package com.zalnoren.mbs.services.zigbee.zcl.closures;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This interface contains attributes, commands and command responses in Shade Configuration cluster.
 * 
 */
@ProviderType
public interface ShadeConfiguration {
	/** This cluster id */
	public static final int ID = 0x0100;

	
	/** Attribute id's START ================================= */
	
	/** [uint16] Represents the maximum number of tilt or lift steps allowed for the ‘Up or Open’ position */ 
	public static final int PHYSICAL_CLOSED_LIMIT = 0x0000;
	/** [uint8] Represents the time in milliseconds from the start of movement to the first step of movement */
	public static final int MOTOR_STEP_SIZE = 0x0001;
	/** [bitmap8] This attribute provides a jam status on the Shade.
		Bit 0 - Opening Jam	Valid
		Bit 1 - Closing Jam	Valid
		Bits 2-7 - Reserved	*/
	public static final int STATUS = 0x0002;
	
	/** [uint16] Represents the maximum number of tilt or lift steps allowed for the ‘Down or Closed’ position */
	public static final int CLOSED_LIMIT = 0x0010;
	/** [uint8] Represents the High Current for a period set in Low Current Time 
		Bit 0 - Factory Calibrated	Valid = 0 when the user is not able to changed the thresholds, 1 when it’s valid
		Bit 1 - Motor Direction	Valid = 0 when the motor is rotating clockwise (Normal) and 1 when the motor rotates counter clockwise
		Bits 2-7 - Reserved		
			0x00	Normal
			0x01	Configure
			0x02-2F	Reserved
			0x30-FF	Manufacturer Specific	
	 */
	public static final int MODE = 0x0011;
	
	// default values
	/** value for MODE attribute */
	public static final int MODE_NORMAL = 0x00;
	/**
	 * MODE_NORMAL and MODE_CONFIGURE are values written to the MODE attribute, not attribute ids.
	 * They can coincide numerically with attribute ids such as PHYSICAL_CLOSED_LIMIT (0x0000) and
	 * MOTOR_STEP_SIZE (0x0001).
	 */
	public static final int MODE_CONFIGURE = 0x01;
	/* ================= ======================================= Attribute id's END */
	
}
