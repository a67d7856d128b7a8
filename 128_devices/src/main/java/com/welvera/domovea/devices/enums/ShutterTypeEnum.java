/*
 * Describes three shutter types, each with an id and three flags for whether it has a shutter, a
 * position and blinds. Each type adds one flag to the one before it: SHUTTER has only the shutter,
 * SHUTTER_EXTENDED adds position, and SHUTTER_BLINDS adds blinds.
 */
package com.welvera.domovea.devices.enums;

public enum ShutterTypeEnum {
	/** Constantes **/
	SHUTTER(0, true, false, false), SHUTTER_EXTENDED(1, true, true, false), SHUTTER_BLINDS(2, true, true, true);

	private final int id;
	private final boolean hasShutter;
	private final boolean hasPosition;
	private final boolean hasBlinds;

	private ShutterTypeEnum(int id, boolean hasShutter, boolean hasPosition, boolean hasBlinds) {
		this.id = id;
		this.hasShutter = hasShutter;
		this.hasPosition = hasPosition;
		this.hasBlinds = hasBlinds;
	}

	public int getId() {
		return this.id;
	}

	public boolean equalsId(int id) {
		return (this.id == id);
	}

	/**
	 * Starts from SHUTTER and replaces it only on a matching id. An unknown id such as 7 therefore
	 * yields the plain type, whose only true flag is hasShutter.
	 */
	public static ShutterTypeEnum getTypeFromInt(int id) {
		ShutterTypeEnum result = SHUTTER;

		for (ShutterTypeEnum val : values()) {
			if (val.id == id) {
				result = val;
				break;
			}
		}

		return result;
	}

	public boolean hasShutter() {
		return hasShutter;
	}

	/** @return the hasPosition **/
	public boolean hasPosition() {
		return hasPosition;
	}

	public boolean hasBlinds() {
		return hasBlinds;
	}
}
