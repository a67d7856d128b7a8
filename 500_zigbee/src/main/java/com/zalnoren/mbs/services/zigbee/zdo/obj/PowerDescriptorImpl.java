/*
 * Holds a power descriptor, built either from the caller's values or decoded from a
 * Power_Desc_rsp's descriptor bytes. The byte constructor splits each of the first two bytes into
 * nibbles and flag bits, so it needs at least two bytes and reads nothing past them.
 */
package com.zalnoren.mbs.services.zigbee.zdo.obj;

import com.zalnoren.mbs.services.zigbee.zdo.PowerDescriptor;

/**
 * A power descriptor, given by its fields or parsed from its 2-byte over-the-air form: current power
 * mode (bits 0-3) and available sources (bit 4 mains, 5 rechargeable, 6 disposable battery), then
 * current source (bits 0-3) and its level (bits 4-7).
 */
public class PowerDescriptorImpl implements PowerDescriptor {

	private int currentPowerMode;
	private int currentPowerSource;
	private int currentPowerSourceLevel;
	private boolean constantMainsPowerAvailable;
	private boolean disposableBatteryAvailable;
	private boolean rechargableBatteryAvailable;

	/**
	 * Arguments are stored as given, with no check that the mode, source or level fits in four
	 * bits.
	 */
	public PowerDescriptorImpl(int currentPowerMode, int currentPowerSource, int currentPowerSourceLevel,
			boolean constantMainsPowerAvailable, boolean disposableBatteryAvailable,
			boolean rechargableBatteryAvailable) {
		this.currentPowerMode = currentPowerMode;
		this.currentPowerSource = currentPowerSource;
		this.currentPowerSourceLevel = currentPowerSourceLevel;
		this.constantMainsPowerAvailable = constantMainsPowerAvailable;
		this.disposableBatteryAvailable = disposableBatteryAvailable;
		this.rechargableBatteryAvailable = rechargableBatteryAvailable;
	}

	public PowerDescriptorImpl(byte[] data) {
		currentPowerMode = data[0] & 0x0F;
		constantMainsPowerAvailable = (data[0] & 0x10) != 0;
		rechargableBatteryAvailable = (data[0] & 0x20) != 0;
		// Bit 7 of byte 0 is not read.
		disposableBatteryAvailable = (data[0] & 0x40) != 0;
		currentPowerSource = data[1] & 0x0F;
		// Shifting right by 4 and masking with 0x0F drops the sign bits of a negative byte. Byte
		// 0xC1 therefore gives level 12 and source 1.
		currentPowerSourceLevel = (data[1] >> 4) & 0x0F;
	}

	public int getCurrentPowerMode() {
		return currentPowerMode;
	}

	public int getCurrentPowerSource() {
		return currentPowerSource;
	}

	public int getCurrentPowerSourceLevel() {
		return currentPowerSourceLevel;
	}

	public boolean isConstantMainsPowerAvailable() {
		return constantMainsPowerAvailable;
	}

	public boolean isDisposableBatteryAvailable() {
		return disposableBatteryAvailable;
	}

	public boolean isRechargableBatteryAvailable() {
		return rechargableBatteryAvailable;
	}
}
