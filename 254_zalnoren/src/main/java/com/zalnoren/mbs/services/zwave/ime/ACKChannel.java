package com.zalnoren.mbs.services.zwave.ime;

/**
 * This class represents Ack Channel of IME.
 *
 */
public final class ACKChannel {
    public final int rfChannel;

    /**
     * Byte index holds the element's own type byte, so the channel is read from the byte after it,
     * taken unsigned as 0 to 255.
     */
    public ACKChannel(final byte[] array, final int index) {
        this.rfChannel = array[index + 1] & 0xFF;
    }

    @Override
    public String toString() {
        return "ACKChannel{" + // NON-NLS
                "rfChannel=" + rfChannel + // NON-NLS
                '}';
    }

}
