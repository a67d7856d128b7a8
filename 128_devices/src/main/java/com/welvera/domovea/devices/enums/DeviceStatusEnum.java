package com.welvera.domovea.devices.enums;

import com.zalnoren.mbs.services.da.DeviceStatus;

/**
 * Enumeration managing the status of discovered devices
 */
public enum DeviceStatusEnum {

	/** The device is not configured */
	NOT_CONFIGURED(1),
	/** The device is online */
	ONLINE(2),
	/**
	 * The device is offline : powered up but unplugged on the bus
	 */
	OFFLINE(3);

	private final int state;

	private DeviceStatusEnum(int state) {
		this.state = state;
	}

	public int getState() {
		return this.state;
	}

	public boolean equalsState(int state) {
		return this.state == state;
	}
	
	/**
	 * Retrieves the Device Status corresponding to an integer
	 * @param pValue The integer value
	 * @return The Device Status corresponding to the input parameter, null if not found.
	 */
	public static DeviceStatusEnum getModeFromInt(int pValue)
	{
        // Values other than 1 to 3 leave the result null.
        DeviceStatusEnum result = null;
        switch (pValue)
        {
            case 1:
                result = DeviceStatusEnum.NOT_CONFIGURED;
                break;

            case 2:
            	result = DeviceStatusEnum.ONLINE;
                break;

            case 3:
            	result = DeviceStatusEnum.OFFLINE;
                break;
        }
        return result;
	}
	
	/**
	 * Retains from 2 deviceStatusEnum which one represents the worst case, meaning the most bad status of the two
	 * @param status1 one of the status to compare
	 * @param status2 the second status to compare
	 * @return the most bad status from the 2 enum, that is to say : NOT_CONFIGURED, if status1 or status2 is NOT_CONFIGURED
	 * otherwise OFFLINE if status1 or status2 is OFFLINE, if none of the above ONLINE.
	 */
	public static DeviceStatusEnum retainWorst(DeviceStatusEnum status1, DeviceStatusEnum status2) {
		DeviceStatusEnum status;
		// If either input is null, the result is null rather than the other status.
		if (status1 == null || status2 == null) {
			status = null;
		} else if (status1 == NOT_CONFIGURED || status2 == NOT_CONFIGURED) {
			status = NOT_CONFIGURED;
		} else if (status1 == OFFLINE || status2 == OFFLINE) {
			status = OFFLINE;
		} else {
			status = ONLINE;
		}
		return status;
	}
	
	/**
	 * Returns the correct DeviceStatusEnum value from a device Info device Status.
	 * @param zalnorenDeviceStatus
	 * @return the DeviceStatusEnumn
	 */
	public static DeviceStatusEnum getDeviceStatusEnumValueFromZalnorenDeviceStatus(DeviceStatus zalnorenDeviceStatus) {
		DeviceStatusEnum status;
		// A null argument throws NullPointerException, since a switch on an enum dereferences it.
		switch(zalnorenDeviceStatus){
		case ONLINE:
			status = DeviceStatusEnum.ONLINE;
			break;
		case OFFLINE:
		case FIRMWARE_UPDATING: 
			//Firmware update is a temporary status. It is therefore handled as OFFLINE
			status = DeviceStatusEnum.OFFLINE;
			break;
		// Every other source status maps to NOT_CONFIGURED.
		default:
			status = DeviceStatusEnum.NOT_CONFIGURED;
		}
		return status;
	}
}
