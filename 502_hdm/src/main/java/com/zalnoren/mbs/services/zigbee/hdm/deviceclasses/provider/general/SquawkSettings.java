/*
 * Holds the three integer fields of a squawk request (mask, mode and level), each settable through
 * the constructor or setters, with constants naming their expected values. Ordering, equality and
 * hashing all draw on the same three fields, and equals relies on compareTo.
 */
package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.general;

/**
 * This class represents the structured information which is used as input parameter for 'squawk'
 * operation of AlarmActuatorExtension.
 */
@Deprecated
public class SquawkSettings implements Comparable {

	/**
	 * Constants in different groups share numeric values, e.g. NO_STROBE and SYSTEM_ARMED are both
	 * 0, so the field a value is stored in gives it its meaning.
	 */
	public static final int NO_STROBE = 0x00;
	public static final int STROBE = 0x01;
	public static final int SYSTEM_ARMED = 0x00;
	public static final int SYSTEM_DISARMED = 0x01;
	public static final int LEVEL_LOW = 0x00;
	public static final int LEVEL_MEDIUM = 0x01;
	public static final int LEVEL_HIGH = 0x02;
	public static final int LEVEL_VERY_HIGH = 0x03;

	private int squawkMask;
	private int squawkMode;
	private int squawkLevel;

	public SquawkSettings() { }

	public SquawkSettings(int squawkMask, int squawkMode, int squawkLevel) {
		this.squawkMask = squawkMask;
		this.squawkMode = squawkMode;
		this.squawkLevel = squawkLevel;
	}

	public int getSquawkMask() {
		return squawkMask;
	}

	public int getSquawkMode() {
		return squawkMode;
	}

	public int getSquawkLevel() {
		return squawkLevel;
	}

	public void setSquawkMask(int squawkMask) {
		this.squawkMask = squawkMask;
	}

	public void setSquawkMode(int squawkMode) {
		this.squawkMode = squawkMode;
	}

	public void setSquawkLevel(int squawkLevel) {
		this.squawkLevel = squawkLevel;
	}

	/**
	 * Orders by mode, then mask, then level, and returns 0 only when all three match. Any case not
	 * found to be smaller returns 1; e.g. this (mode 1, mask 0, level 3) against (1, 0, 2) gets 1,
	 * and against (1, 1, 0) gets -1. A null argument throws, and an argument of any other type
	 * always yields -1.
	 */
	public int compareTo(Object o) {
		if (o == null) {
			throw new NullPointerException();
		}
		if (o instanceof SquawkSettings) {
			SquawkSettings settings = (SquawkSettings) o;
			if (settings.getSquawkMask() == this.getSquawkMask() &&
					settings.getSquawkMode() == this.getSquawkMode() && settings.getSquawkLevel() == this.getSquawkLevel()) {
				return 0;
			} else if (this.getSquawkMode() < settings.getSquawkMode()) {
				return -1;
			} else if (this.getSquawkMode() == settings.getSquawkMode()){
				if(this.getSquawkMask() < settings.getSquawkMask()) {
					return -1;
				} else if (this.getSquawkMask() == settings.getSquawkMask()) {
					if(this.getSquawkLevel() < settings.getSquawkLevel()) {
						return -1;
					}
				}
			}
		} else {
			return -1;
		}
		return 1;
	}

	public boolean equals(Object obj) {
		return obj != null && compareTo(obj) == 0;
	}

	public int hashCode() {
		int result = 17;
		result = 31 * result + squawkMask;
		result = 31 * result + squawkMode;
		result = 31 * result + squawkLevel;
		return result;
	}

	public String toString() {
		StringBuilder buff = new StringBuilder(220);
		buff.append("[squawkMask=");
		buff.append(squawkMask);
		buff.append(", squawkMode=");
		buff.append(squawkMode);
		buff.append(", squawkLevel=");
		buff.append(squawkLevel);
		buff.append(']');
		return buff.toString();
	}
}
