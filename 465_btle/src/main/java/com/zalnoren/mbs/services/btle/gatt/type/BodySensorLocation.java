package com.zalnoren.mbs.services.btle.gatt.type;

/**
 * The value of the Body Sensor Location characteristic.
 */
public final class BodySensorLocation {

	private static final String[] NAMES = { "Other", "Chest", "Wrist", "Finger", "Hand", "Ear Lobe", "Foot" };

	private final short value;

	private BodySensorLocation(short value) {
		this.value = value;
	}

	/** Returns the location of the given code. */
	public static BodySensorLocation getBodySensorLocation(short value) {
		return new BodySensorLocation(value);
	}

	@Override
	public String toString() {
		// The code indexes NAMES directly, so 0 is Other and 6 Foot; negative or larger codes
		// print as Reserved.
		return value >= 0 && value < NAMES.length ? NAMES[value] : "Reserved (" + value + ')';
	}
}
