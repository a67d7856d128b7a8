/*
 * Lightweight RTP packet view that keeps the raw bytes and decodes only the sequence number, read
 * from bytes 2 and 3 of the header.
 */
package com.zalnoren.mbs.impl.services.cameras.rtsp;

import java.net.DatagramPacket;

/**
 * RTP messages as described in the RFC 1889
 */
public class RTPMessage {

    private int sequenceNumber;

    private byte[] raw;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("RTP {").append("\r\n");
        sb.append(" data: ").append(Utils.toHex(raw, 12)).append("\r\n");
        sb.append(" sequenceNumber: ").append(sequenceNumber).append("\r\n");
        sb.append("}");
        return sb.toString();
	}

	public int getSequenceNumber() {
        return sequenceNumber;
	}

	public static RTPMessage read(DatagramPacket packet) {
		if (packet == null) {
            return null;
		}
		if (packet.getData() == null) {
            return null;
		}
		// Packets shorter than the 12-byte fixed RTP header yield null.
		if (packet.getLength() < 12) {
            return null;
		}

		// Copies only the valid region starting at the packet's offset, so the caller can reuse
		// the receive buffer afterwards.
		byte[] data = new byte[packet.getLength()];
		System.arraycopy(packet.getData(), packet.getOffset(), data, 0, packet.getLength());
		return read(data);
	}

	public static RTPMessage read(byte[] data) {
		RTPMessage message = new RTPMessage();
		message.raw = data;

		message.sequenceNumber = Utils.getInt(data, 2, 2);

		return message;
	}
}
