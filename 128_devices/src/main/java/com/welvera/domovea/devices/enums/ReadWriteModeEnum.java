package com.welvera.domovea.devices.enums;

/**
 * Whether a device's value may be read, written, or both.
 */
public enum ReadWriteModeEnum {
	/** The value can be read and written */
	READ_WRITE(true, true),

	/** The value can only be read */
	READ(true, false),

	/** The value can only be written */
	WRITE(false, true);

	private final boolean readable;
	private final boolean writable;

	/**
	 * In each constant at least one flag is true; no mode is neither readable nor writable.
	 */
	private ReadWriteModeEnum(boolean readable, boolean writable) {
		this.readable = readable;
		this.writable = writable;
	}

	/**
	 * @return true if the value can be read in this mode
	 */
	public boolean isReadable() {
		return readable;
	}

	/**
	 * @return true if the value can be written in this mode
	 */
	public boolean isWritable() {
		return writable;
	}
}
