package com.zalnoren.mbs.impl.services.cameras.rtsp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A binary frame interleaved on an RTSP TCP connection: '$', a channel byte, a two byte big-endian
 * length and that many data bytes.
 */
public class TCPInterleavedMessage {

	private int channel;
	private byte[] data;
	private boolean badMessage;

	public TCPInterleavedMessage(int channel, byte[] data) {
		this.channel = channel;
		this.data = data;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public byte[] getData() {
		return data;
	}

	public boolean isBadMessage() {
		return badMessage;
	}

	/**
	 * Reads a frame.
	 *
	 * @param readMarker whether the '$' is still to be read; false when the caller already read it
	 * @return the frame, a bad message if the marker is wrong, or null at the end of the stream
	 */
	public static TCPInterleavedMessage read(InputStream in, boolean readMarker) throws IOException {
		if (readMarker) {
			int marker = in.read();
			if (marker == -1) {
				return null;
			}
			// The wrong byte has already been consumed; the caller decides how to go on.
			if (marker != '$') {
				TCPInterleavedMessage bad = new TCPInterleavedMessage(-1, null);
				bad.badMessage = true;
				return bad;
			}
		}
		int channel = in.read();
		int high = in.read();
		int low = in.read();
		// An end of stream inside the header gives null, the same as at the marker.
		if (channel == -1 || high == -1 || low == -1) {
			return null;
		}
		// Big-endian length: high 0x01 and low 0x2C give 300 bytes, at most 65535.
		return new TCPInterleavedMessage(channel, Utils.readData(in, (high << 8) | low));
	}

	/**
	 * Writes the frame, '$' first.
	 *
	 * @param flush whether to flush the stream after the frame
	 */
	public static void write(OutputStream out, TCPInterleavedMessage message, boolean flush) throws IOException {
		// Null data is sent as an empty frame.
		byte[] data = message.getData() == null ? new byte[0] : message.getData();
		out.write('$');
		// Only the low 8 bits of the channel are written.
		out.write(message.getChannel());
		// The length must fit in 16 bits, since only its low 16 bits are written.
		out.write((data.length >> 8) & 0xFF);
		out.write(data.length & 0xFF);
		out.write(data);
		if (flush) {
			out.flush();
		}
	}

	public String toString() {
		return "TCPInterleavedMessage channel: " + channel + " length: " + (data == null ? 0 : data.length)
				+ (badMessage ? " BAD" : "") + "\r\n" + Utils.toHex(data);
	}
}
