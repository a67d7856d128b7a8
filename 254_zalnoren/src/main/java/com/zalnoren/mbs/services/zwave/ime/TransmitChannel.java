package com.zalnoren.mbs.services.zwave.ime;

/**
 * This class represents transmit channel of IME.
 *
 */
public final class TransmitChannel {
    public final int channel;

    public TransmitChannel(final byte[] array, final int index) {
        // The byte after the type byte, read unsigned as 0 to 255.
        this.channel = array[index + 1] & 0xFF;
    }


    @Override
    public String toString() {
        return "TransmitChannel{" + // NON-NLS
                "channel=" + channel + // NON-NLS
                '}';
    }

}
