/*
 * Lists the allowed temperature adjustment ranges from +/-0.5 to +/-10 degrees. Each has an id, a
 * delta and a display label, and accepts checks whether a value lies in the symmetric range.
 */
package com.welvera.domovea.devices.enums;

/**
 * Temperature adjusting delta
 */
public enum TemperatureAdjustingDeltaEnum {
	PLUS_MINUS_05(0, 0.5f, "+/-0.5°"), PLUS_MINUS_1(1, 1.0f, "+/-1°"), PLUS_MINUS_2(2, 2.0f, "+/-2°"), PLUS_MINUS_3(3, 3.0f, "+/-3°"), PLUS_MINUS_4(4, 4.0f, "+/-4°"), PLUS_MINUS_5(
		5, 5.0f, "+/-5°"), PLUS_MINUS_6(6, 6.0f, "+/-6°"), PLUS_MINUS_7(7, 7.0f, "+/-7°"), PLUS_MINUS_8(8, 8.0f, "+/-8°"), PLUS_MINUS_9(9, 9.0f, "+/-9°"), PLUS_MINUS_10(10,
		10.0f, "+/-10°");

	/**
	 * Gives accepts a tolerance on both edges, so a float that rounds just past a bound is still
	 * accepted.
	 */
	private static final float EPSILON = 0.001f;

	private int id;
	private float delta;
	private String displayName;

	TemperatureAdjustingDeltaEnum(int id, float delta, String displayName) {
		// This check runs only when assertions are enabled. min and max take the absolute value
		// regardless.
		assert delta >= 0;
		this.id = id;
		this.delta = delta;
		this.displayName = displayName;
	}

	public int getId() {
		return id;
	}

	public float getDelta() {
		return delta;
	}

	public float min() {
		return -Math.abs(delta);
	}

	public float max() {
		return Math.abs(delta);
	}

	/**
	 * For PLUS_MINUS_2 the range is -2 to 2. A value of 2.0005 is accepted because 2.0005 - 0.001
	 * <= 2, while 2.002 is rejected.
	 */
	public boolean accepts(float value) {
		return value + EPSILON >= min() && value - EPSILON <= max();
	}

	public String getDisplayName() {
		return displayName;
	}

	public boolean equalsId(int id) {
		return this.id == id;
	}

	/**
	 * Returns null for an id outside 0 to 10.
	 */
	public static TemperatureAdjustingDeltaEnum getById(int id) {
		for (TemperatureAdjustingDeltaEnum val : values()) {
			if (val.id == id) {
				return val;
			}
		}
		return null;
	}
}
