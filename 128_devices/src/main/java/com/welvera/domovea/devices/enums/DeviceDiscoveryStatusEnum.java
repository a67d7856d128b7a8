package com.welvera.domovea.devices.enums;

/**
 * Enumeration for the available discovery status of devices
 */
public enum DeviceDiscoveryStatusEnum {

	/** The device is not discovered */
	NOT_DISCOVERED(0),

	/** The device is discovered but not added in the DA list */
	DISCOVERED(1),

	/** The device is discovered and added in the DA list */
	DISCOVERED_AND_ACCEPTED(2);

	/**
	 * Integer form of the status, compared through equalsState.
	 */
	private final int state;

	private DeviceDiscoveryStatusEnum(int state) {
		this.state = state;
	}

	public int getState() {
		return this.state;
	}

	public boolean equalsState(int state) {
		return this.state == state;
	}
}
