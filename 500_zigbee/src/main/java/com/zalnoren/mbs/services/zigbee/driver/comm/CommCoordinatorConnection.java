/*
 * Keeps the serial port name and baud rate of a coordinator connection and compares new
 * configuration properties against them. configureConnectionProperties stores the values, turning
 * an empty port name into null. checkConnectionProperties later returns 0, 1 or 2, depending on
 * whether the incoming port and baud rate match what was stored.
 */
package com.zalnoren.mbs.services.zigbee.driver.comm;

import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionAccess;

import java.util.Dictionary;
import java.util.Objects;

import org.osgi.annotation.versioning.ConsumerType;

@ConsumerType
public abstract class CommCoordinatorConnection extends CoordinatorConnectionAccess {

	/** 
	 * Holds data from the connection properties
	 */
	protected String commPort;
	protected Integer baudRate;

	@Override
	protected int checkConnectionProperties(Dictionary properties) {
		// Worked cases: stored "COM3" at 9600, with incoming "COM3" and "9600", gives 0; a
		// different port or rate gives 1; no incoming port gives 0 only if none is stored,
		// otherwise 2.
		if (properties == null) {
			return 2;
		}

		String pCommPort = (String)properties.get("commPort");
		Integer pBaudRate = baudRate(properties);

		if (pCommPort != null && pCommPort.length() != 0) {
			if (pCommPort.equals(this.commPort) && 
					Objects.equals(this.baudRate, pBaudRate)) {
				return 0;
			} else {
				return 1;
			}
		} else {
			if (this.commPort == null || this.commPort.length() == 0) {
				return 0;
			} else {
				return 2;
			}
		}
	}

	/**
	 * The "baudRate" property: an Integer, or the number as a String, as the configuration files
	 * (conf/cm) give it.
	 */
	static Integer baudRate(Dictionary properties) {
		// A String is trimmed and parsed, so " 9600 " gives 9600. A non-numeric String throws
		// NumberFormatException, any other non-Integer type throws ClassCastException, and a
		// missing key gives null.
		Object value = properties.get("baudRate");
		return value instanceof String ? Integer.valueOf(((String) value).trim()) : (Integer) value;
	}

	@Override
	@SuppressWarnings("boxing")
	protected void configureConnectionProperties(Dictionary properties) throws ZigBeeException {
		super.configureConnectionProperties(properties);

		Integer pBaudRate = baudRate(properties);
		String pCommPort = (String)properties.get("commPort");
		if (pCommPort != null && pCommPort.length() == 0) {
			pCommPort = null;
		}

		this.commPort = pCommPort;
		this.baudRate = pBaudRate;
	}
}
