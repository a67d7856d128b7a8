package com.zalnoren.mbs.services.zwave.commandclasses;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The Time Parameters Command Class sets and reads the date and time of a device, at UTC.
 */
@ProviderType
public interface CCTimeParameters extends ZWaveCommandClass {

	/**
	 * Sets the date and time of the device, at UTC.
	 * @throws IOException if the request cannot be sent
	 */
	void setUTCDateTime(int year, int month, int day, int hour, int minute, int second) throws IOException;

	/**
	 * Reads the date and time of the device, at UTC.
	 * @throws IOException if the request cannot be sent or the device does not answer
	 */
	DateTime getUTCDateTime() throws IOException;
}
