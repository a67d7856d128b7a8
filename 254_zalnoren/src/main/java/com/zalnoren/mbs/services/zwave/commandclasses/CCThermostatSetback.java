package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The Thermostat Setback Command Class sets and reads the setback state of a thermostat: an
 * override type and a setback value (see {@link Override}).
 */
@ProviderType
public interface CCThermostatSetback extends ZWaveCommandClass {

	/**
	 * Sets the setback state.
	 * @param type the override type, one of the Override.TYPE_ constants
	 * @param state the setback in 0.1 Kelvin, or one of the Override.STATE_ constants
	 * @throws java.io.IOException on communication failure
	 */
	void setSetback(byte type, byte state) throws java.io.IOException;

	/**
	 * Reads the setback state.
	 * @return the report parameters: the override type, then the setback state
	 * @throws java.io.IOException on communication failure
	 */
	byte[] getSetback() throws java.io.IOException;
}
