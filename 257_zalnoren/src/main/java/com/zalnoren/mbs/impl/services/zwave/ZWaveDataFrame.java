/*
 * Holds one serial frame exchanged with the controller, in one of two modes: init starts an
 * outgoing frame whose payload is gathered in a stream and later encoded by getFrameBuffer, while
 * parse decodes a received buffer into buff and leaves payload null. Every accessor uses whether
 * payload is null to tell the two modes apart. Instances come only from getFrame, and init or
 * parse must run before the frame is used. createMessage turns a parsed application command frame
 * into a received message.
 */
package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.ByteArrayOutputStream;

@LogSource
public class ZWaveDataFrame {

	private final static ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveDataFrame.class);
	
	final static int SOF = 0x01;
	final static int ACK = 0x06;
	final static int NAK = 0x15;
	final static int CAN = 0x18;

	final static int REQUEST = 0x00;
	final static int RESPONSE = 0x01;

	private byte[] buff;
	private ZWaveCtrl controller;

	Throwable initTrace = new Throwable();
	
	/**
	 * Bytes a frame carries besides its payload: start byte, length, type, command and trailing
	 * checksum.
	 */
	private final static int SERVICE_DATA_LENGTH = 5;

	boolean request;
	public int ctrlCmd;
	int frameType; // the first byte of the incoming frame

	/**
	 * Non-null only for outgoing frames built after init; parse sets it to null.
	 */
	ByteArrayOutputStream payload;

	public static ZWaveDataFrame getFrame() {
		ZWaveDataFrame f = new ZWaveDataFrame();
		return f;
	}

	public void init(ZWaveCtrl controller, int ctrlCmd) {
		init(controller, ctrlCmd, true);
	}

	/**
	 * Starts an outgoing frame with an empty payload buffer; a later parse on the same instance
	 * discards it.
	 */
	public void init(ZWaveCtrl controller, int ctrlCmd, boolean request) {
		this.request = request;
		this.ctrlCmd = ctrlCmd;
		payload = new ByteArrayOutputStream(32);
		this.controller = controller;
	}

	/**
	 * The layout read is start byte, length, request flag, command, then data. The length byte
	 * counts everything after itself, so the data length is that byte minus three. Example: a
	 * length byte of 5 in a 7-byte buffer with len 7 gives available 3 and dataLength 2. A short
	 * len caps the copy, and a negative result becomes 0.
	 */
	public void parse(ZWaveCtrl controller, byte[] frameBuffer, int len) {
		payload = null;

		frameType = frameBuffer[0] & 0xff;
		int frameLength = frameBuffer[1] & 0xff;
		request = frameBuffer[2] == ZWaveDataFrame.REQUEST;
		ctrlCmd = frameBuffer[3] & 0xff;
		int available = Math.min(len, frameBuffer.length) - (SERVICE_DATA_LENGTH - 1);
		int dataLength = Math.max(0, Math.min(frameLength - SERVICE_DATA_LENGTH + 2, available));
		buff = new byte[dataLength];
		System.arraycopy(frameBuffer, SERVICE_DATA_LENGTH - 1, buff, 0, dataLength);
		this.controller = controller;
		if (logger.enabled) {
			logger.trace_debug("IN:  %s", Util.toHexString(frameBuffer, 0, len));
		}
	}

	private ZWaveDataFrame() {

	}

	/**
	 * Has no effect on parsed frames, because payload is null there.
	 */
	public void addPayload(int b) {
		if (payload != null) {
			payload.write(b);
		}
	}

	public void addPayload(byte[] b) {
		if (payload != null) {
			payload.write(b, 0, b.length);
		}
	}

	public void addPayload(byte[] b, int offset, int length) {
		if (payload != null) {
			payload.write(b, offset, length);
		}
	}

	public byte[] getPayload() {
		if (payload != null) {
			return payload.toByteArray();
		} else
			return buff;
	}

	public boolean isRequest() {
		return request;
	}

	public int getCtrlCommand() {
		return ctrlCmd;
	}

	/**
	 * Returns null for parsed frames. The length byte is the payload size plus three, and the
	 * checksum covers the bytes from the length byte through the last payload byte. For example, a
	 * 2-byte payload gives a 7-byte frame with a length byte of 5.
	 */
	public byte[] getFrameBuffer() {
		if (payload != null) {
			byte[] pld = getPayload();
			byte[] frame = new byte[pld.length + SERVICE_DATA_LENGTH];
			frame[0] = SOF;
			frame[1] = (byte) (pld.length + SERVICE_DATA_LENGTH - 2);
			frame[2] = (byte) (request ? REQUEST : RESPONSE);
			frame[3] = (byte) (ctrlCmd);
			System.arraycopy(pld, 0, frame, 4, pld.length);
			frame[frame.length - 1] = Util.checksum(frame, 1, pld.length + SERVICE_DATA_LENGTH - 2);
			return frame;
		} else {
			return null;
		}
	}

	public int getFrameType() {
		return frameType;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("ZWaveDataFrame -> ");
		sb.append("type: ").append(frameType);
		sb.append((request) ? " REQ " : " RES ");
		sb.append("CMD:");
		sb.append(Integer.toHexString(ctrlCmd)).append(' ');
		byte[] pld = getPayload();
		sb.append(Util.toHexString(pld));
		return sb.toString();
	}

	public ZWaveMessage createMessage() {
		return createMessage(false);
	}
	
	/**
	 * Reads the receive status, then the source node, which comes one byte later when the first
	 * byte equals this controller's node id outside learn mode. After that come a length byte, the
	 * command class, the command and the parameters. The parameter count is clamped to the bytes
	 * left in buff, and a count of zero or less leaves data null.
	 */
	public ZWaveMessage createMessage(boolean learnMode) {
		// application command handler frames (0x04 and 0xA8)
		if (
			frameType == ZWaveDataFrame.RESPONSE 
			&& (
				ctrlCmd == 4 
				|| ctrlCmd == 168
			)
		) {
			
			int i =0;
			int rxStatus = 0xff&buff[i++];
			int srcNode = 0;
			if ((0xff&buff[i]) == controller.myNodeId && !learnMode) {

				// the message source node id is in the next byte
				srcNode = 0xff&buff[++i];
				i++;
			} else {
				// common case
				srcNode = 0xff&buff[i++];
			}

			int len = 0xff&buff[i++] - 2;
			int classs = 0xff&buff[i++];
			int cmd = 0xff&buff[i++];
			if (len > buff.length - i) {
				len = buff.length - i;
			}
			byte[] data = null;
			if (len > 0) {
				data = new byte[len];
				System.arraycopy(buff, i, data, 0, len);
				if (logger.enabled) {
					logger.trace_debug(" message params: %s", Util.toHexString(data));
				}
			}
			
			return ZWaveMessage.createReceivedMessage(
				controller.getDeviceById(srcNode), 
				srcNode, 
				classs,
				cmd, 
				data, 
				rxStatus, 
				false, 
				0, 
				false
			);
		}
		if (logger.enabled) {
			logger.debug(" ZWaveMessage create for non CmdApplicationCommandHandler frame!");
		}
		return null;
	}

}
