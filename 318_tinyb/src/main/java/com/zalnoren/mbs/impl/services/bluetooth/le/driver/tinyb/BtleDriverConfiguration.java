/*
 * Declares the driver configuration as an OSGi ManagedService whose metatype annotations give each
 * property a name, default and description. The properties cover the primary and secondary ports
 * used to reach the JSON server process, the discovery timeout, RSSI threshold and transport, and
 * the JSON message size limit and response timeout. BtleDriverConfigurationImpl fills these values
 * from configuration updates.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb;

import com.zalnoren.mbs.services.metatype.annotations.Meta;

import org.osgi.service.cm.ManagedService;

@Meta.OCD(
		name = "TinyB driver configuration",
		id = "tinyb.driver.configuration.pid")
public interface BtleDriverConfiguration extends ManagedService {

	@Meta.AD(cardinality = 0,
			type = Meta.Type.Integer,
			deflt = "2324",
			name = "Tinyb JSON Server Communication Port",
			description = "Defines the primary port for communicating with Tinyb JSON Server process.")
	public int port();

	@Meta.AD(cardinality = 0,
			type = Meta.Type.Integer,
			deflt = "23240",
			name = "Tinyb JSON Server Secondary Communication Port",
			description = "Defines the port for communicating with Tinyb JSON Server process that will be used in case the primary port is not available.")
	public int secondaryPort();

	@Meta.AD(cardinality = 0,
			type = Meta.Type.Integer,
			deflt = "30000",
			name = "Bluetooth LE Discovery Default Timeout",
			description = "Defines the default discovery timeout in milliseconds.")
	public int discoveryTimeout();

	@Meta.AD(cardinality = 0,
			type = Meta.Type.Integer,
			deflt = "0",
			name = "Bluetooth LE Discovery RSSI Threshold",
			description = "Defines the default discovery RSSI threshold.")
	public int discoveryRSSI();

	/**
	 * The default of 2097152 bytes is 2 MiB.
	 */
	@Meta.AD(cardinality = 0,
			type = Meta.Type.Integer,
			deflt = "2097152",
			name = "JSON Client Max Buffer Size",
			description = "Defines the maximum size in bytes of received json messages.")
	public int jsonMaxBufferSize();

	@Meta.AD(cardinality = 0,
			type = Meta.Type.Long,
			deflt = "30000",
			name = "JSON Response Timeout",
			description = "Defines the time period in milliseconds between sending a json request and receiving a matching response after which response is no longer expected.")
	public int jsonResponseTimeout();

	/**
	 * Only 0, 1 and 2 are offered, labelled AUTO, BREDR and LE, so the default of 2 selects LE.
	 */
	@Meta.AD(cardinality = 0,
			type = Meta.Type.Integer,
			deflt = "2",
			name = "Discovery transport",
			description = "Defines the type of the transport to be used during discovery.",
			optionLabels = {"AUTO", "BREDR", "LE"},
			optionValues = {"0", "1", "2"})
	public int discoveryTransport();

}
