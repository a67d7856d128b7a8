package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The Battery Command Class allows a battery operated device to communicate to the Z-Wave network that the battery is low.
 *
 */
@ProviderType
public interface CCBattery extends ZWaveCommandClass {
	/**
	 * Class ID
	 */
	static final int COMMAND_CLASS_BATTERY = 0x80;
	/**
	 * Commands
	 */
	static final int GET = 0x02;
	/**
	 * When get() returns LOW_BATTERY the value is a warning and not a charge level.
	 */
	static final int REPORT = 0x03;
	/**
	 * An application MUST communicate to the user that is necessary to replace batteries without delay. Replace the batteries as soon as possible.
	 */
	static final int LOW_BATTERY = 0xFF;
	/**
	 * The battery level report
	 * @return integer value is coded unsigned 1 byte
	 * @throws java.io.IOException
	 */
	int get()throws java.io.IOException;

}
