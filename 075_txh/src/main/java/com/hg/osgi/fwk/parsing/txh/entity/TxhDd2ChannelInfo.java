/*
 * Decodes a two-byte channel descriptor once, in the constructor, into final fields: a channel
 * code, a channel count and a byte-swapped copy.
 */
package com.hg.osgi.fwk.parsing.txh.entity;

import java.util.Arrays;

/**
 * channel code + channel info
 */
public class TxhDd2ChannelInfo implements TxhEntity {

    private final short channelCode; // 13 bits
    private final byte nbChannel; // 1 -> 8
    private final byte[] channelInfo; // the two bytes in swapped order

    /**
     * Example: bytes {0x34, 0xA2} give code 0xA234 & 0x1FFF = 0x0234, count from the top three
     * bits 5 + 1 = 6, info {0xA2, 0x34}; fewer than two bytes throws
     * ArrayIndexOutOfBoundsException, and extra bytes are ignored.
     */
    public TxhDd2ChannelInfo(byte[] channelInfo) {
        byte[] channelInfoCopy = Arrays.copyOf(channelInfo, channelInfo.length);
        // The masks drop the sign bits that byte-to-int promotion adds to the second byte.
        this.channelCode = (short) (((channelInfoCopy[0] & 0xFF) | (channelInfoCopy[1] << 8)) & 0x1FFF);
        this.nbChannel = (byte) (((channelInfoCopy[1] >>> 5) & 0x7) + 1);
        this.channelInfo = new byte[] { channelInfoCopy[1], channelInfoCopy[0] };
    }

    public short getChannelCode() {
        return channelCode;
    }

    public byte getNbChannel() {
        return nbChannel;
    }

    public byte[] getChannelInfo() {
        return channelInfo;
    }
}
