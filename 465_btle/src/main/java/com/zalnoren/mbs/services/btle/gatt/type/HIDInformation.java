package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

/**
 * HID Information characteristic value.
 */
public class HIDInformation {
    /**
     * There is no null or length check. The array needs at least four bytes: flags at 0, country
     * code at 1, and bcdHID starting at 2. Shorter input fails inside BtUtils.
     */
    public HIDInformation(byte[] data) {
        // The array is kept by reference and returned as is by getBytesData.
        this.data = data;
        flags = (short) BtUtils.characteristicGetIntValue(this.data,
            17, 0);
        // Both booleans are derived from the same flags byte, so flags must be read first.
        remoteWake = (this.flags & REMOTE_WAKE) != 0;
        normallyConnectable = (this.flags & NORMALLY_CONNECTABLE) != 0;
        bCountryCode = (short) BtUtils.characteristicGetIntValue(this.data,
            17, 1);
        bcdHID = BtUtils.characteristicGetIntValue(this.data,
            18, 2);
    }
    /**
     * Gives the version number of the USB HID specification implemented
     * by this USB HID device.
     *
     * @return the version number of the USB HID specification implemented
     * by this USB HID device
     */
    public int getBcdHID() {
        return bcdHID;
    }
    /**
     * Gives the country code hardware is localized for.
     * @return the country code hardware is localized for
     */
    public short getBCountryCode() {
        return bCountryCode;
    }
    /**
     * Gives whether remote wakeup is stated to be enabled.
     * @return true if remote wakeup is stated to be enabled, false otherwise
     */
    public boolean isRemoteWakeupProvided() {
        return remoteWake;
    }
    /**
     * Gives whether the HID device has been designed to be normally connected.
     * @return true if the HID device has been designed to be normally
     * connected, false otherwise
     */
    public boolean isNormallyConnectable() {
        return normallyConnectable;
    }
    /**
     * Gives the byte representation of this characteristic.
     * @return the byte representation of this characteristic
     */
    public byte[] getBytesData() {
        return data;
    }
    /**
     * Gives the string representation of this Object.
     * @return the string representation of this Object
     *
     * @see Object#toString()
     */
    public String toString() {
        StringBuilder sb = new StringBuilder(100);
        sb.append("[HIDInformation]")
            .append(" flags: ").append(this.flags)
            .append(", bCountryCode: ").append(this.bCountryCode)
            .append(", bcdHID: ").append(this.bcdHID)
            .append(" remoteWake: ").append(this.remoteWake)
            .append(", normallyConnectable: ").append(this.normallyConnectable);
        return sb.toString();
    }

    /** The bit flag in the HID Information flags field representing Remote
     * Wake.
     */
    private static final short REMOTE_WAKE = (short) 0x01;

    /** The bit flag in the HID Information flags field representing
     * Normally Connectable.
     */
    private static final short NORMALLY_CONNECTABLE = (short) 0x02;

    /** The 8-bit flags field. */
    private final short flags;

    /** The 8-bit field identifying country code of the localized hardware. */
    private final short bCountryCode;

    /** The 16-bit representation of the version number of base USB HID
     * specification implemented by this HID device.
     */
    private final int bcdHID;

    /** A 1-bit or boolean field describes whether remote wakeup is supported
     * by the device and enabled by the user.
     */
    private final boolean remoteWake;

    /** A 1-bit or boolean field indicating whether the device is designed
     * for normal connection establishment.
     */
    private final boolean normallyConnectable;

    /** The characteristic data. */
    private final byte[] data;
}
