package com.zalnoren.mbs.services.peripheral;

import java.util.Map;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Represent the peripheral descriptor object.
 */

@ConsumerType
public interface PeripheralDescriptor
{

	/**
	 * A property key, not a value. It differs from Peripheral.UID ("peripheral.uid"), so
	 * descriptor and peripheral ids can share one map.
	 */
	String UID = "peripheral.descriptor.uid";

	/**
	 * UID is this object.
	 * 
	 * @return String that is the unique ID of this object.
	 */
	public String getUID();

	/**
	 * Descriptor for the driver of this peripheral
	 * 
	 * @return DriverInfo
	 */
	public DriverInfo getDriverInfo();

	/**
	 * Check the match properties of the descriptor
	 * 
	 * @return Map
	 */
	public Map getMatchProperties();

	/**
	 * Get the properties which should be treated as specific for the peripheral
	 * 
	 * @return array of String, names of the specific properties
	 */
	public String[] getSpecificPropertyNames();

	/**
	 * Descriptor properties necessary to create peripheral object.
	 * 
	 * @return Map with String keys and String values, that represents the
	 *         descriptor properties. At least this row must be provide for the
	 *         key Peripheral.TYPE for all the driver elements that are included
	 *         into driver for a given peripheral.
	 */
	public Map getProperties();

}
