package com.zalnoren.mbs.services.zigbee.zcl.hvac;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Pump Configuration and Control cluster.
 * 
 */
@ProviderType
public interface PumpConfigurationAndControl {
	/**
	 * Pump Configuration and Control cluster id.
	 */
	int ID = 0x0200;
	
	/*
	 * Attribute IDs
	 */
	
	/**
	 * Maximum pressure.
	 * <p>
	 * Type: Signed 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int MAX_PRESSURE = 0x0000;

	/**
	 * Maximum speed.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int MAX_SPEED = 0x0001;

	/**
	 * Maximum flow.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int MAX_FLOW = 0x0002;

	/**
	 * Minimum constant pressure.
	 * <p>
	 * Type: Signed 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int MIN_CONST_PRESSURE = 0x0003;

	/**
	 * Maximum constant pressure.
	 * <p>
	 * Type: Signed 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int MAX_CONST_PRESSURE = 0x0004;

	/**
	 * Minimum compensated pressure.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int MIN_COMP_PRESSURE = 0x0005;

	/**
	 * Maximum compensated pressure.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int MAX_COMP_PRESSURE = 0x0006;

	/**
	 * Minimum constant speed.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int MIN_CONST_SPEED = 0x0007;

	/**
	 * Maximum constant speed.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int MAX_CONST_SPEED = 0x0008;

	/**
	 * Minimum constant flow.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int MIN_CONST_FLOW = 0x0009;

	/**
	 * Maximum constant flow.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int MAX_CONST_FLOW = 0x000a;

	/**
	 * Minimum constant temperature.
	 * <p>
	 * Type: Signed 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int MIN_CONST_TEMP = 0x000b;

	/**
	 * Maximum constant temperature.
	 * <p>
	 * Type: Signed 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int MAX_CONST_TEMP = 0x000c;

	/**
	 * Pump status.
	 * <p>
	 * Type: Map16-bit Bitmap
	 * <p>
	 * Accessor: Read Only
	 */
	int PUMP_STATUS = 0x0010;

	/**
	 * Effective operating mode.
	 * <p>
	 * Type: 8-bit enumeration
	 * <p>
	 * Accessor: Read Only
	 */
	int EFFECTIVE_OPERATION_MODE = 0x0011;

	/**
	 * Effective control mode.
	 * <p>
	 * Type: 8-bit enumeration
	 * <p>
	 * Accessor: Read Only
	 */
	int EFFECTIVE_CONTROL_MODE = 0x0012;

	/**
	 * Capacity.
	 * <p>
	 * Type: Signed 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int CAPACITY = 0x0013;

	/**
	 * Speed.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int SPEED = 0x0014;

	/**
	 * Lifetime running hours.
	 * <p>
	 * Type: Unsigned 24-bit integer
	 * <p>
	 * Accessor: Read Write
	 */
	int LIFETIME_RUNNING_HOURS = 0x0015;

	/**
	 * Power.
	 * <p>
	 * Type: Unsigned 24-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int POWER = 0x0016;

	/**
	 * Lifetime energy consumed.
	 * <p>
	 * Type: Unsigned 32-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int LIFETIME_ENERGY_CONSUMED = 0x0017;

	/**
	 * Operation mode.
	 * <p>
	 * Type: 8-bit enumeration
	 * <p>
	 * Accessor: Read Write
	 */
	int OPERATION_MODE = 0x0020;

	/**
	 * Control mode.
	 * <p>
	 * Type: 8-bit enumeration
	 * <p>
	 * Accessor: Read Write
	 */
	int CONTROL_MODE = 0x0021;

	/**
	 * Alarm mask.
	 * <p>
	 * Type: Map16-bit Bitmap
	 * <p>
	 * Accessor: Read Write
	 */
	int ALARM_MASK = 0x0022;
}
