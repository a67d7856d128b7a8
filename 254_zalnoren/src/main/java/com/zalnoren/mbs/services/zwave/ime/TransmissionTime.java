package com.zalnoren.mbs.services.zwave.ime;

/**
 * This class represents transmission time of IME.
 *
 */
public final class TransmissionTime {
    public final long time;

    public TransmissionTime(final byte[] array, final int index) {
        // Big-endian 16-bit value: bytes 0x01 and 0x2C give 256 + 44 = 300. It is always in the
        // range 0 to 65535.
        this.time = ((array[index + 1] & 0xFF) << 8) | (array[index + 2] & 0xFF);
    }

    @Override
    public String toString() {
        return "TransmissionTime{" + // NON-NLS
                "time = " + time + // NON-NLS
                '}';
    }

}
