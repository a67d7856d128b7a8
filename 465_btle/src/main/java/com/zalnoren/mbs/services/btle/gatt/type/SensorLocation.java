package com.zalnoren.mbs.services.btle.gatt.type;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is definition for sensor location.
 */
public final class SensorLocation {

	/**
	 * Other.
	 */
	private static final short VALUE_OTHER = 0x00;

	/**
	 * Top of shoe.
	 */
	private static final short VALUE_TOP_OF_SHOE = 0x01;

	/**
	 * In shoe.
	 */
	private static final short VALUE_IN_SHOE = 0x02;

	/**
	 * Hip.
	 */
	private static final short VALUE_HIP = 0x03;

	/**
	 * Front wheel.
	 */
	private static final short VALUE_FRONT_WHEEL = 0x04;

	/**
	 * Left crank.
	 */
	private static final short VALUE_LEFT_CRANK = 0x05;

	/**
	 * Right crank.
	 */
	private static final short VALUE_RIGHT_CRANK = 0x06;

	/**
	 * Left pedal.
	 */
	private static final short VALUE_LEFT_PEDAL = 0x07;

	/**
	 * Right pedal.
	 */
	private static final short VALUE_RIGHT_PEDAL = 0x08;

	/**
	 * Front hub.
	 */
	private static final short VALUE_FRONT_HUB = 0x09;

	/**
	 * Rear dropout.
	 */
	private static final short VALUE_REAR_DROPOUT = 0x0A;

	/**
	 * Chainstay.
	 */
	private static final short VALUE_CHAINSTAY = 0x0B;

	/**
	 * Rear wheel.
	 */
	private static final short VALUE_REAR_WHEEL = 0x0C;

	/**
	 * Rear hub.
	 */
	private static final short VALUE_REAR_HUB = 0x0D;

	/**
	 * Chest.
	 */
	private static final short VALUE_CHEST = 0x0E;

	/**
	 * Represents the other sensor location type.
	 */
	public static final SensorLocation OTHER = new SensorLocation(
			VALUE_OTHER, "Other");

	/**
	 * Represents the top of shoe sensor location type.
	 */
	public static final SensorLocation TOP_OF_SHOE = new SensorLocation(
			VALUE_TOP_OF_SHOE, "Top of shoe");

	/**
	 * Represents the in shoe sensor location type.
	 */
	public static final SensorLocation IN_SHOE = new SensorLocation(
			VALUE_IN_SHOE, "In shoe");

	/**
	 * Represents the hip sensor location type.
	 */
	public static final SensorLocation HIP = new SensorLocation(
			VALUE_HIP, "Hip");

	/**
	 * Represents the front wheel sensor location type.
	 */
	public static final SensorLocation FRONT_WHEEL = new SensorLocation(
			VALUE_FRONT_WHEEL, "Front Wheel");

	/**
	 * Represents the left crank sensor location type.
	 */
	public static final SensorLocation LEFT_CRANK = new SensorLocation(
			VALUE_LEFT_CRANK, "Left Crank");

	/**
	 * Represents the right crank sensor location type.
	 */
	public static final SensorLocation RIGHT_CRANK = new SensorLocation(
			VALUE_RIGHT_CRANK, "Right Crank");

	/**
	 * Represents the left pedal sensor location type.
	 */
	public static final SensorLocation LEFT_PEDAL = new SensorLocation(
			VALUE_LEFT_PEDAL, "Left Pedal");

	/**
	 * Represents the right pedal sensor location type.
	 */
	public static final SensorLocation RIGHT_PEDAL = new SensorLocation(
			VALUE_RIGHT_PEDAL, "Right Pedal");

	/**
	 * Represents the front hub sensor location type.
	 */
	public static final SensorLocation FRONT_HUB = new SensorLocation(
			VALUE_FRONT_HUB, "Front Hub");

	/**
	 * Represents the rear dropout sensor location type.
	 */
	public static final SensorLocation REAR_DROPOUT = new SensorLocation(
			VALUE_REAR_DROPOUT, "Rear Dropout");

	/**
	 * Represents the chainstay sensor location type.
	 */
	public static final SensorLocation CHAINSTAY = new SensorLocation(
			VALUE_CHAINSTAY, "Chainstay");

	/**
	 * Represents the rear wheel sensor location type.
	 */
	public static final SensorLocation REAR_WHEEL = new SensorLocation(
			VALUE_REAR_WHEEL, "Rear Wheel");

	/**
	 * Represents the rear hub sensor location type.
	 */
	public static final SensorLocation REAR_HUB = new SensorLocation(
			VALUE_REAR_HUB, "Rear Hub");

	/**
	 * Represents the chest sensor location type.
	 */
	public static final SensorLocation CHEST = new SensorLocation(
			VALUE_CHEST, "Chest");

	/**
	 * A shared map containing all {@link SensorLocation} instances for fast
	 * value/information search.
	 */
	private static final Map<Short, SensorLocation> INSTANCES = new HashMap<Short, SensorLocation>();

	static {
		// The map is filled after all the instances above exist, because static initializers run
		// in source order; moving this block above the constants would store nulls.
		INSTANCES.put(VALUE_OTHER, OTHER);
		// Each key must match the value passed to the instance's constructor, or getSensorLocation
		// would return an instance whose getValue differs from the lookup key.
		INSTANCES.put(VALUE_TOP_OF_SHOE, TOP_OF_SHOE);
		INSTANCES.put(VALUE_IN_SHOE, IN_SHOE);
		INSTANCES.put(VALUE_HIP, HIP);
		INSTANCES.put(VALUE_FRONT_WHEEL, FRONT_WHEEL);
		INSTANCES.put(VALUE_LEFT_CRANK, LEFT_CRANK);
		INSTANCES.put(VALUE_RIGHT_CRANK, RIGHT_CRANK);
		INSTANCES.put(VALUE_LEFT_PEDAL, LEFT_PEDAL);
		INSTANCES.put(VALUE_RIGHT_PEDAL, RIGHT_PEDAL);
		INSTANCES.put(VALUE_FRONT_HUB, FRONT_HUB);
		INSTANCES.put(VALUE_REAR_DROPOUT, REAR_DROPOUT);
		INSTANCES.put(VALUE_CHAINSTAY, CHAINSTAY);
		INSTANCES.put(VALUE_REAR_WHEEL, REAR_WHEEL);
		INSTANCES.put(VALUE_REAR_HUB, REAR_HUB);
		// A location added above must also be registered here, or lookups for its value return
		// null.
		INSTANCES.put(VALUE_CHEST, CHEST);
	}

	/**
	 * Returns the sensor location associated with the value.
	 * 
	 * @param value
	 *            a value of a Sensor Location Characteristic.
	 * 
	 * @return the sensor location associated with the value.
	 */
	public static SensorLocation getSensorLocation(short value) {
		// Returns null for any value with no registered instance, for example 0x0F or a negative
		// short.
		return INSTANCES.get(value);
	}

	/**
	 * The value of the sensor location type.
	 */
	private final short value;

	/**
	 * The information of the sensor location type.
	 */
	private final String info;

	/**
	 * Constructs a new {@code SensorLocation} instance.
	 * 
	 * 
	 * @param value
	 *            the value of the {@code SensorLocation}.
	 * 
	 * @param info
	 *            the information of the {@code SensorLocation}.
	 */
	private SensorLocation(short value, String info) {
		// Instances are created only by the constants in this class, so the set of locations is
		// fixed and identity comparison between them is meaningful.
		this.value = value;
		this.info = info;
	}

	/**
	 * Returns the value of this {@code SensorLocation}.
	 * 
	 * @return the value of this {@code SensorLocation}.
	 */
	public short getValue() {
		return value;
	}

	/**
	 * Returns the information of this {@code SensorLocation}.
	 * 
	 * @return the information of this {@code SensorLocation}.
	 */
	public String getInformation() {
		return info;
	}

	/**
	 * Returns the string representation of this object.
	 * 
	 * @return the string representation of this object.
	 */
	@Override
	public String toString() {
		// The builder capacity is only an initial size; longer descriptions still fit.
		StringBuilder value = new StringBuilder(50);
		value.append("[SensorLocation] value: ").append(this.value)
				.append(", info: ").append(info);

		return value.toString();
	}
}
