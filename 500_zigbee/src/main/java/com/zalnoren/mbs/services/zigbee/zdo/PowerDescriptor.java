package com.zalnoren.mbs.services.zigbee.zdo;

/**
 * The ZDO power descriptor of a ZigBee device: its current power mode, source and level, and which
 * power sources it has.
 */
public interface PowerDescriptor {

	int getCurrentPowerMode();

	int getCurrentPowerSource();

	/**
	 * A 4-bit code: 0 critical, 4 one third, 8 two thirds, 12 full.
	 */
	int getCurrentPowerSourceLevel();

	boolean isConstantMainsPowerAvailable();

	boolean isDisposableBatteryAvailable();

	boolean isRechargableBatteryAvailable();
}
