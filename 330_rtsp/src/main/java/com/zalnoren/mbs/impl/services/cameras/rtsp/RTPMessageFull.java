/*
 * Decodes every field of the fixed RTP header, plus the CSRC list and the payload, from a packet
 * or a byte array. read checks the length and fills the fields from the bit and byte positions of
 * the RFC 1889 layout. It returns null when the data is too short for the header or for the CSRC
 * list the header declares.
 */
package com.zalnoren.mbs.impl.services.cameras.rtsp;

import java.net.DatagramPacket;

/**
 * RTP messages as described in the RFC 1889
 */
public class RTPMessageFull extends RTPMessage {

    private byte version;
    private byte padding;
    private byte extension;
    private byte csrcCount;

    private byte marker;
    private byte payloadType;

    /**
     * These fields hide the same-named private fields in RTPMessage, which stay unset here;
     * getSequenceNumber is overridden so callers get the decoded value.
     */
    private int sequenceNumber;

    /**
     * Held as long because both are unsigned 32-bit values that can go beyond the int range.
     */
    private long timestamp;
    private long ssrc;

    private long[] csrc;

    private byte[] payload;

    private byte[] raw;


    @Override
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("RTP {").append("\r\n");
        sb.append(" version: ").append(version).append("\r\n");
        sb.append(" padding: ").append(padding).append("\r\n");
        sb.append(" extension: ").append(extension).append("\r\n");
        sb.append(" csrcCount: ").append(csrcCount).append("\r\n");
        sb.append(" marker: ").append(marker).append("\r\n");
        sb.append(" payloadType: ").append(payloadType).append("\r\n");
        sb.append(" sequenceNumber: ").append(sequenceNumber).append("\r\n");
        sb.append(" timestamp: ").append(timestamp).append("\r\n");
        sb.append(" ssrc: ").append(ssrc).append("\r\n");
        sb.append(" csrc: ").append(csrc.length).append("\r\n");
        sb.append(" payload: ").append(Utils.toHex(payload, payload.length)).append("\r\n");
        sb.append("}");
        return sb.toString();
    }

    public static RTPMessage read(DatagramPacket packet) {
        if (packet == null) {
            return null;
        }
        if (packet.getData() == null) {
            return null;
        }
        if (packet.getLength() < 12) {
            return null;
        }

        byte[] data = new byte[packet.getLength()];
        System.arraycopy(packet.getData(), packet.getOffset(), data, 0, packet.getLength());
        return read(data);
    }

    public static RTPMessage read(byte[] data) {
        if (data == null || data.length < 12) {
            return null;
        }
        RTPMessageFull message = new RTPMessageFull();
        message.raw = data;

        message.version = (byte) Utils.getBits(data[0], 6, 2);
        message.padding = (byte) Utils.getBits(data[0], 5, 1);
        message.extension = (byte) Utils.getBits(data[0], 4, 1);

        message.csrcCount = (byte) Utils.getBits(data[0], 0, 4);
        message.marker = (byte) Utils.getBits(data[1], 7, 1);
        message.payloadType = (byte) Utils.getBits(data[1], 0, 7);

        message.sequenceNumber = Utils.getInt(data, 2, 2);

        message.timestamp = Utils.getLong(data, 4, 4);
        message.ssrc = Utils.getLong(data, 8, 4);

        // The CSRC list starts right after the 12-byte fixed header.
        int offset = 12;

        byte csrcCount = message.csrcCount;
        if (csrcCount > 15) {
            csrcCount = 15;
        }
        // Each CSRC takes four bytes; for example, a count of 2 needs at least 20 bytes, so an
        // 18-byte packet returns null.
        if (data.length < offset + 4 * csrcCount) {
            return null;
        }
        long[] csrc = new long[csrcCount];
        for (int i = 0; i < csrcCount; i++, offset += 4) {
            csrc[i] = Utils.getLong(data, offset, 4);
        }
        message.csrc = csrc;
        // The payload is every byte after the CSRC list; the extension and padding flags are
        // recorded, but those bytes are not separated out.
        byte[] payload = new byte[data.length - offset];
        System.arraycopy(data, offset, payload, 0, data.length - offset);
        message.payload = payload;

        return message;
    }
}
