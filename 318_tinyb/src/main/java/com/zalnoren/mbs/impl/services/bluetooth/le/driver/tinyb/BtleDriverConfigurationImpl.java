/*
 * Holds the driver configuration values and refreshes them whenever updated is called. Each
 * property is looked up in the dictionary and converted to an int, falling back to its static
 * default, and discoveryTransport is also checked against its allowed options. Fields are written
 * only after every conversion and that check have finished, and a null dictionary resets them all
 * to their defaults. Until updated has run, every getter returns 0.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb;

import com.zalnoren.mbs.services.metatype.annotations.Configurable;

import java.util.Arrays;
import java.util.Dictionary;
import java.util.List;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class BtleDriverConfigurationImpl implements ManagedService, BtleDriverConfiguration {

	private int port;
	/**
	 * These static defaults equal the deflt values on the interface annotations, so the defaults
	 * that are shown and the defaults that are applied agree only while both are kept the same.
	 */
	private static int portDefault = 2324;

	private int secondaryPort;
	private static int secondaryPortDefault = 23240;

	private int discoveryTimeout;
	private static int discoveryTimeoutDefault = 30000;

	private int discoveryRSSI;
	private static int discoveryRSSIDefault = 0;

	private int jsonMaxBufferSize;
	private static int jsonMaxBufferSizeDefault = 2097152;

	private int jsonResponseTimeout;
	private static int jsonResponseTimeoutDefault = 30000;


	private int discoveryTransport;
	private static int discoveryTransportDefault = 2;
	/**
	 * Stored as strings because the option check compares String.valueOf of the converted int
	 * against this list.
	 */
	private static List<String> discoveryTransportOpt = Arrays.asList(new String[] {
			"0",
			"1",
			"2"
	});


	public void updated(Dictionary properties) throws ConfigurationException {
		//Start configure configuration properties validations
		if (properties != null) {
			Object _port = Configurable.get("port", properties, true);
			int __port = Configurable.INTEGER.convert(_port, new Integer(portDefault)).intValue();
			Object _secondaryPort = Configurable.get("secondaryPort", properties, true);
			int __secondaryPort = Configurable.INTEGER.convert(_secondaryPort, new Integer(secondaryPortDefault)).intValue();
			Object _discoveryTimeout = Configurable.get("discoveryTimeout", properties, true);
			int __discoveryTimeout = Configurable.INTEGER.convert(_discoveryTimeout, new Integer(discoveryTimeoutDefault)).intValue();
			Object _discoveryRSSI = Configurable.get("discoveryRSSI", properties, true);
			int __discoveryRSSI = Configurable.INTEGER.convert(_discoveryRSSI, new Integer(discoveryRSSIDefault)).intValue();
			Object _jsonMaxBufferSize = Configurable.get("jsonMaxBufferSize", properties, true);
			int __jsonMaxBufferSize = Configurable.INTEGER.convert(_jsonMaxBufferSize, new Integer(jsonMaxBufferSizeDefault)).intValue();
			Object _jsonResponseTimeout = Configurable.get("jsonResponseTimeout", properties, true);
			int __jsonResponseTimeout = Configurable.INTEGER.convert(_jsonResponseTimeout, new Integer(jsonResponseTimeoutDefault)).intValue();
			Object _discoveryTransport = Configurable.get("discoveryTransport", properties, true);
			int __discoveryTransport = Configurable.INTEGER.convert(_discoveryTransport, new Integer(discoveryTransportDefault)).intValue();
			// Runs before any field is assigned, so if assertOptions throws, every previously
			// applied value stays in place.
			Configurable.assertOptions("discoveryTransport", String.valueOf(__discoveryTransport), discoveryTransportOpt);

			port = __port;
			secondaryPort = __secondaryPort;
			discoveryTimeout = __discoveryTimeout;
			discoveryRSSI = __discoveryRSSI;
			jsonMaxBufferSize = __jsonMaxBufferSize;
			jsonResponseTimeout = __jsonResponseTimeout;
			discoveryTransport = __discoveryTransport;

		} else {
			// ManagedService passes null when no configuration exists for the PID, and every value
			// then falls back to its default.
			port = portDefault;
			secondaryPort = secondaryPortDefault;
			discoveryTimeout = discoveryTimeoutDefault;
			discoveryRSSI = discoveryRSSIDefault;
			jsonMaxBufferSize = jsonMaxBufferSizeDefault;
			jsonResponseTimeout = jsonResponseTimeoutDefault;
			discoveryTransport = discoveryTransportDefault;
		}
		//End configure configuration properties validations
	}

	/**
	 * The getters return the last applied values as they are, without conversion.
	 */
	public int port() {
		return port;
	}

	public int secondaryPort() {
		return secondaryPort;
	}

	public int discoveryTimeout() {
		return discoveryTimeout;
	}

	public int discoveryRSSI() {
		return discoveryRSSI;
	}

	public int jsonMaxBufferSize() {
		return jsonMaxBufferSize;
	}

	public int jsonResponseTimeout() {
		return jsonResponseTimeout;
	}

	public int discoveryTransport() {
		return discoveryTransport;
	}

}
