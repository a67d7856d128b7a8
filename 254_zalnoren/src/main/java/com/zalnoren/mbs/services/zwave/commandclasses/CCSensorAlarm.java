/*
 * Defines the sensor alarm class: its identifier, command and alarm type codes, an immutable
 * report decoded from a raw payload, and methods that query supported types and alarm state.
 */
package com.zalnoren.mbs.services.zwave.commandclasses;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface CCSensorAlarm extends ZWaveCommandClass {
	
	public static final int COMMAND_CLASS_SENSOR_ALARM = 0x9C;
	
	public static final int GET = 0x01;
	public static final int REPORT = 0x02;
	public static final int SUPPORTED_GET = 0x03;
	public static final int SUPPORTED_REPORT = 0x04;
	
	public static final int GENERAL_PURPOSE_ALARM = 0x00;
	public static final int SMOKE_ALARM = 0x01;
	public static final int CO_ALARM = 0x02;
	public static final int CO2_ALARM = 0x03;
	public static final int HEAT_ALARM = 0x04;
	public static final int WATER_LEAK_ALARM = 0x05;
	
	public static class SensorAlarmReport {
		
		/**
		 * Needs at least five bytes or throws ArrayIndexOutOfBoundsException; masking with 0xFF
		 * reads 0xFF as 255, not -1, and bytes 3 and 4 form a big-endian time, e.g. 0x01, 0x2C
		 * gives 300.
		 */
		public static SensorAlarmReport parseSensorAlarmReport(byte[] params) {
			SensorAlarmReport sr = new SensorAlarmReport(0xFF & params[0],
					0xFF & params[1], 0xFF & params[2], ((0xFF & params[3]) << 8) | (0xFF & params[4]));
			return sr;
		}
		
		/**
		 * Set once in the constructor; when built by the parser each holds an unsigned value, 0 to
		 * 255, or 0 to 65535 for the time.
		 */
		public final int sourceNodeId;
		public final int sensorType;
		public final int sensorState;
		public final int alarmActiveTime;
		
		public SensorAlarmReport(int sourceNodeId, int sensorType, int sensorState, int alarmActiveTime) {
			this.sourceNodeId = sourceNodeId;
			this.sensorType = sensorType;
			this.sensorState = sensorState;
			this.alarmActiveTime = alarmActiveTime;
		}
	}
	
	public int[] parseSupportedTypes(byte params[]);
	
	/**
	 * @return bitmask array containing the supported sensor types
	 */
	public byte[] getSupportedTypes() throws IOException;
	
	/**
	 * @return bitmask array containing the supported sensor types
	 */
	public byte[] getCachedSupportedTypes();
	
	/**
	 * @param sensorType
	 * @return SensorAlarmReport
	 */
	public SensorAlarmReport getAlarm(int sensorType) throws IOException;
}
