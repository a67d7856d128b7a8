package com.zalnoren.mbs.services.btle.gatt.type;

import java.util.HashMap;
import java.util.Map;

/**
 * This is definition for temperature type.
 */
public final class TemperatureType {

	/**
	 * Armpit.
	 */
	private static final short VALUE_ARMPIT = 0x01;

	/**
	 * Represents the armpit temperature type.
	 */
	public static final TemperatureType TEMPERATURE_TYPE_ARMPIT = new TemperatureType(VALUE_ARMPIT, "Armpit");

	/**
	 * Body (general).
	 */
	private static final short VALUE_BODY = 0x02;

	/**
	 * Represents the body (general) temperature type.
	 */
	public static final TemperatureType TEMPERATURE_TYPE_BODY = new TemperatureType(VALUE_BODY, "Body (general)");

	/**
	 * Ear (usually ear lobe).
	 */
	private static final short VALUE_EAR = 0x03;

	/**
	 * Represents the ear (usually ear lobe) temperature type.
	 */
	public static final TemperatureType TEMPERATURE_TYPE_EAR = new TemperatureType(VALUE_EAR, "Ear (usually ear lobe)");

	/**
	 * Finger.
	 */
	private static final short VALUE_FINGER = 0x04;

	/**
	 * Represents the finger temperature type.
	 */
	public static final TemperatureType TEMPERATURE_TYPE_FINGER = new TemperatureType(VALUE_FINGER, "Finger");

	/**
	 * Gastro-intestinal Tract
	 */
	private static final short VALUE_GASTRO_INTESTINAL_TRACT = 0x05;

	/**
	 * Represents the gastro-intestinal tract temperature type.
	 */
	public static final TemperatureType TEMPERATURE_TYPE_GASTRO_INTESTINAL_TRACT = new TemperatureType(
			VALUE_GASTRO_INTESTINAL_TRACT, "Gastro-intestinal Tract");

	/**
	 * Mouth
	 */
	private static final short VALUE_MOUTH = 0x06;

	/**
	 * Represents the mouth temperature type.
	 */
	public static final TemperatureType TEMPERATURE_TYPE_MOUTH = new TemperatureType(VALUE_MOUTH, "Mouth");

	/**
	 * Rectum
	 */
	private static final short VALUE_RECTUM = 0x07;

	/**
	 * Represents the rectum temperature type.
	 */
	public static final TemperatureType TEMPERATURE_TYPE_RECTUM = new TemperatureType(VALUE_RECTUM, "Rectum");

	/**
	 * Toe
	 */
	private static final short VALUE_TOE = 0x08;

	/**
	 * Represents the toe temperature type.
	 */
	public static final TemperatureType TEMPERATURE_TYPE_TOE = new TemperatureType(VALUE_TOE, "Toe");

	/**
	 * Tympanum (ear drum)
	 */
	private static final short VALUE_TYMPANUM = 0x09;

	/**
	 * Represents the tympanum temperature type.
	 */
	public static final TemperatureType TEMPERATURE_TYPE_TYMPANUM = new TemperatureType(VALUE_TYMPANUM,
			"Tympanum (ear drum)");

	/**
	 * A shared map containing all {@link TemperatureType} instances for fast
	 * value/information search.
	 */
	private static final Map<Short, TemperatureType> INSTANCES = new HashMap<Short, TemperatureType>();

	static {
		// The map is filled after all constants exist, because static initializers run in source
		// order; moving this block earlier would store nulls.
		INSTANCES.put(VALUE_ARMPIT, TEMPERATURE_TYPE_ARMPIT);
		// Each key must equal the value given to that instance's constructor, so a lookup returns
		// an instance whose getValue matches the key.
		INSTANCES.put(VALUE_BODY, TEMPERATURE_TYPE_BODY);
		INSTANCES.put(VALUE_EAR, TEMPERATURE_TYPE_EAR);
		INSTANCES.put(VALUE_FINGER, TEMPERATURE_TYPE_FINGER);
		INSTANCES.put(VALUE_GASTRO_INTESTINAL_TRACT, TEMPERATURE_TYPE_GASTRO_INTESTINAL_TRACT);
		INSTANCES.put(VALUE_MOUTH, TEMPERATURE_TYPE_MOUTH);
		INSTANCES.put(VALUE_RECTUM, TEMPERATURE_TYPE_RECTUM);
		INSTANCES.put(VALUE_TOE, TEMPERATURE_TYPE_TOE);
		// A type added above must also be registered here, or lookups for it return null.
		INSTANCES.put(VALUE_TYMPANUM, TEMPERATURE_TYPE_TYMPANUM);
	}

	/**
	 * Returns the temperature type associated with the value.
	 * 
	 * @param value
	 *            a value of a Temperature Type Characteristic.
	 * 
	 * @return the temperature type associated with the value.
	 */
	public static TemperatureType getTemperatureType(short value) {
		// Returns null for unregistered values, including 0x00, which has no instance here.
		return INSTANCES.get(value);
	}

	/**
	 * The value of the temperature type.
	 */
	private final short value;

	/**
	 * The information of the temperature type.
	 */
	private final String information;

	/**
	 * Constructs a new {@code TemperatureType} instance.
	 * 
	 * @param value
	 *            the value of the {@code TemperatureType}.
	 * 
	 * @param information
	 *            the information of the {@code TemperatureType}.
	 */
	private TemperatureType(short value, String information) {
		// The constructor is private, so the constants above are the only instances and may be
		// compared by identity.
		this.value = value;
		this.information = information;
	}

	/**
	 * Returns the value of this {@code TemperatureType}.
	 * 
	 * @return the value of this {@code TemperatureType}.
	 */
	public short getValue() {
		return value;
	}

	/**
	 * Returns the information of this {@code TemperatureType}.
	 * 
	 * @return the information of this {@code TemperatureType}.
	 */
	public String getInformation() {
		return information;
	}

	/**
	 * Returns the string representation of this object.
	 * 
	 * @return the string representation of this object.
	 */
	@Override
	public String toString() {
		// The capacity is only an initial size; the longest description still fits.
		StringBuilder value = new StringBuilder(50);
		value.append("[TemperatureType] value: ").append(this.value).append(", information: ").append(information);

		return value.toString();
	}
}
