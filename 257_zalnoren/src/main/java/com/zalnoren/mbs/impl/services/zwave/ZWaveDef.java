package com.zalnoren.mbs.impl.services.zwave;

/**
 * Z-Wave command class ids that the device data stores read and write by name (the same ids as in
 * {@link com.zalnoren.mbs.impl.services.zwave.constants.CommandClasses}).
 */
public final class ZWaveDef {

	/** Version command class. */
	public static final int COMMAND_CLASS_VERSION = 0x86;

	/** Multi Channel command class. */
	public static final int COMMAND_CLASS_MULTI_CHANNEL = 0x60;

	/**
	 * This class only holds constants and is never instantiated.
	 */
	private ZWaveDef() {
	}
}
