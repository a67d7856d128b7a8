/*
 * Declares the device-layer error catalogue as typed constants, each built from a DEVICEEXCEPTION.
 * key, a code from 1 to 13 and a display flag, which the private constructor passes to
 * AbstractDomoveaExceptionEnum. Configuration and discovery failures come in mirrored groups.
 */
package com.welvera.domovea.devices.enums;

import com.welvera.domovea.utils.enums.AbstractDomoveaExceptionEnum;

/**
 * Enumeration of exception specific for the device layer
 */
public class DeviceExceptionEnum extends AbstractDomoveaExceptionEnum {

	/**
	 * 
	 */
	private static final long serialVersionUID = 299568100946871263L;

	/**
	 * Code 1 is one of only two entries that pass a message parameter, the placeholder name
	 * MAX_NUMBER, and one of three that carry true.
	 */
	public static final DeviceExceptionEnum CONF_MAXIMUM_NUMBER_DEVICES_REACHED = new DeviceExceptionEnum(
			"DEVICEEXCEPTION.CONF_MAXIMUM_NUMBER_DEVICES_REACHED", 1, true, "MAX_NUMBER");
	public static final DeviceExceptionEnum CONF_UNABLE_GET_IMPLEMENTATION_CLASS = new DeviceExceptionEnum(
			"DEVICEEXCEPTION.CONF_UNABLE_GET_IMPLEMENTATION_CLASS", 2, false);
	public static final DeviceExceptionEnum CONF_EXCEPTION_CAUGHT = new DeviceExceptionEnum(
			"DEVICEEXCEPTION.CONF_EXCEPTION_CAUGHT", 3, false);

	/**
	 * This discovery triple, codes 4 to 6, mirrors the configuration triple 1 to 3, including the
	 * MAX_NUMBER parameter and the true flag on the maximum entry.
	 */
	public static final DeviceExceptionEnum DISCO_MAXIMUM_NUMBER_DEVICES_REACHED = new DeviceExceptionEnum(
			"DEVICEEXCEPTION.DISCO_MAXIMUM_NUMBER_DEVICES_REACHED", 4, true, "MAX_NUMBER");
	public static final DeviceExceptionEnum DISCO_UNABLE_GET_IMPLEMENTATION_CLASS = new DeviceExceptionEnum(
			"DEVICEEXCEPTION.DISCO_UNABLE_GET_IMPLEMENTATION_CLASS", 5, false);
	public static final DeviceExceptionEnum DISCO_EXCEPTION_CAUGHT = new DeviceExceptionEnum(
			"DEVICEEXCEPTION.DISCO_EXCEPTION_CAUGHT", 6, false);

	/**
	 * Code 7 is the only true entry outside the two maximum-count cases.
	 */
	public static final DeviceExceptionEnum NO_DEVICE_TYPE_PROPERTY_MAP = new DeviceExceptionEnum(
			"DEVICEEXCEPTION.NO_DEVICE_TYPE_PROPERTY_MAP", 7, true);
	public static final DeviceExceptionEnum DEVICE_TYPE_UNKNOWN = new DeviceExceptionEnum(
			"DEVICEEXCEPTION.DEVICE_TYPE_UNKNOWN", 8, false);
	public static final DeviceExceptionEnum NO_CONFIGURATION_FACTORY = new DeviceExceptionEnum(
			"DEVICEEXCEPTION.NO_CONFIGURATION_FACTORY", 9, false);
	public static final DeviceExceptionEnum NO_DISCOVERED_FACTORY = new DeviceExceptionEnum(
			"DEVICEEXCEPTION.NO_DISCOVERED_FACTORY", 10, false);

	/**
	 * The remove failures repeat the CONF then DISCO order, at 11 and 12.
	 */
	public static final DeviceExceptionEnum CONF_REMOVE_FAILURE = new DeviceExceptionEnum(
			"DEVICEEXCEPTION.CONF_REMOVE_FAILURE", 11, false);
	public static final DeviceExceptionEnum DISCO_REMOVE_FAILURE = new DeviceExceptionEnum(
			"DEVICEEXCEPTION.DISCO_REMOVE_FAILURE", 12, false);
	
	public static final DeviceExceptionEnum NOT_DUPLICABLE_DEVICE = new DeviceExceptionEnum(
			"DEVICEEXCEPTION.NOT_DUPLICABLE_DEVICE", 13, false);
	

	/**
	 * Private, so the thirteen constants above are the only instances. Varargs left empty reach
	 * the superclass as a zero-length array.
	 */
	private DeviceExceptionEnum(String pErrorMessageKey, int pErrorCode, boolean pIsDisplayException,
			String... pErrorMessageParameters) {
		super(pErrorMessageKey, pErrorCode, pIsDisplayException, pErrorMessageParameters);
	}

}
