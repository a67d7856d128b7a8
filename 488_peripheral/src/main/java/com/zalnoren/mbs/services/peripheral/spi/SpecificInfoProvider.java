package com.zalnoren.mbs.services.peripheral.spi;

import com.zalnoren.mbs.services.peripheral.Peripheral;

import java.util.Map;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * This interface is used as a specification for accessing information
 * independent of the network peripheral subsystem e.g. getting the MAC address
 * of a USB device or other information that is specific to all of the peripheral
 * instances(not applicable to all of the instances in common) must be added to
 * the technological specific peripheral objects (wrapped objects). Then the
 * wrapped peripheral object must implement the SpecificInfoProvider and return
 * such necessary information from the system in the specific way. The methods of
 * the implementation can be specified case sensitive (to be not colliding with
 * others) strings.
 * 
 */

@ConsumerType
public interface SpecificInfoProvider {
	/**
	 * Used to get info that is specific for a peripheral Object
	 * 
	 * @param peripheral
	 *            the peripheral to get the info for
	 * @return map of the specific properties
	 */

	public Map getSpecificProperties(final Peripheral peripheral);
}
