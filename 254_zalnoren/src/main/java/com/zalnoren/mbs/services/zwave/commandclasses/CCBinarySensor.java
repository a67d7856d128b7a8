package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The Sensor Binary Command Class is used to advertise sensor states in a binary format.
 *
 */
@ProviderType
public interface CCBinarySensor extends ZWaveCommandClass{
	
	/**
	 * Class ID
	 */
	static final int COMMAND_CLASS_BINARY_SENSOR = 0x30;
	
	/*
	 * Command IDs
	 */
	/**
	 * A Zwave message sent to the sensor to request the current state of the specific type.
	 */
	static final int GET = 0x02;
	/**
	 * The Sensor_id value (see below) represents the type of information being reported
	 */
	static final int REPORT = 0x03;
	
	/*
	 * The sensor type definition
	 */
	/**
	 * General purpose Binary sensor
	 */
	static final int TYPE_GENERAL_PURPOSE = 0x01;
	/**
	 * Smoke sensor
	 */
	static final int TYPE_SMOKE = 0x02;
	/**
	 * Carbon monoxide sensor
	 */
	static final int TYPE_CARBON_OXIDE = 0x03;
	/**
	 * Carbon dioxide sensor
	 */
	static final int TYPE_CARBON_DIOXIDE = 0x04;
	/**
	 * Heat sensor
	 */
	static final int TYPE_HEAT = 0x05;
	/**
	 * Water sensor
	 */
	static final int TYPE_WATER = 0x06;
	/**
	 * Freeze sensor
	 */
	static final int TYPE_FREEZE = 0x07;
	/**
	 * Tamper sensor
	 */
	static final int TYPE_TAMPER = 0x08;
	/**
	 * Aux sensor
	 */
	static final int TYPE_AUX = 0x09;
	/**
	 * Door/window sensor
	 */
	static final int TYPE_DOOR_WINDOW = 0x0a;
	/**
	 * Tilt sensor
	 */
	static final int TYPE_TILT = 0x0b;
	/**
	 * Motion sensor
	 */
	static final int TYPE_MOTION = 0x0c;
	/**
	 * Glass Break
	 */
	static final int TYPE_GLASS_BREAK = 0x0d;
	
	/**
	 * Used as the type of get(int) when the device should report its first supported type.
	 */
	static final int TYPE_FIRST_SUPPORTED = 0x0ff; 

	
	/**
	 * Type pairs the value with the sensor type that was reported, which can differ from the one
	 * requested.
	 */
	static class BinarySensorReport{
		/**
		 * - Sensor value; 0x00 = Idle, 0xFF = Event, see type
		 */
		public final boolean value;
		public final int type;
		
		protected BinarySensorReport(boolean b, int i){
			this.value = b;
			this.type = i;
		}
	}
	/**
	 * Sending a "GET" command request binary sensor status of default type supported by the interface
	 * @return the binary sensor value of default type
	 * @throws java.io.IOException
	 */
	boolean get() throws java.io.IOException;
	/**
	 * Sending a "GET" command request binary sensor status of specific type
	 * @param type - the sensor type
	 * @return the binary sensor value
	 * @throws java.io.IOException
	 */
	BinarySensorReport get(int type) throws java.io.IOException;
}
