package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

/**
 * Defines Local Time Information object that encapsulates the
 * underlying data as specified in the Local Time Information governing file.
 */
public class LocalTimeInformation {
	private final TimeZone timeZone;
	private final DaylightSavingTime dst;

	private final byte[] data;

	/**
     * Creates LocalTimeInformation object according passed value
	 * @param data data as received in the BluetoothGattCharacteristic onCharacteristicChanged() callback
	 * 	according BTLE specification
	 */
	public LocalTimeInformation(byte[] data) {
		// value formats: 33 = sint8, 17 = uint8
		timeZone = TimeZone.getTimeZone((byte) BtUtils.characteristicGetIntValue(data, 33, 1));
		dst = DaylightSavingTime.getDaylightSavingTime((short) BtUtils.characteristicGetIntValue(data, 17, 0));
		this.data = data;
	}

    /**
     * Returns time zone.
     * @return TimeZone instance
     */
    public TimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * Returns daylight saving time offset.
     * @return DaylightSavingTime instance
     */
    public DaylightSavingTime getDSTOffset() {
        return dst;
    }

    /**
     * Returns the bytes data of this object
     * @return
     */
    public byte[] getBytesData() {
        return data;
    }

    /**
     * Gets the information of this LocalTimeInformation
     * @return
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(50);
        // Assumes both lookups returned non-null instances; toString calls methods on them.
        sb.append("[LocalTimeInformation] time zone: ").append(timeZone.getInformation()).
                append(", dst: ").append(dst.getInformation());
        return sb.toString();
    }

}
