package com.zalnoren.mbs.impl.services.zigbee.ember;

import com.zalnoren.mbs.services.zigbee.ember.EZSPMessage;
import com.zalnoren.mbs.services.zigbee.ember.EmberUtils;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;

/**
 * Returns Ember Status codes associated with a requested transmission.<br>
 * messageTag - the messageTag field taken from the associated outgoing command
 * frame. <br>
 * status - A code indicating the success or failure of the delivery
 **/
public class DeliveryCallbackResponse extends EZSPMessage {

	private final byte type;
	private final short indexOrDestination;
	private final ApsFrame apsFrame;
	private final byte messageTag;
	private final byte status;
	private final byte[] messageContents;

	/**
	 * Constructor
	 * 
	 * @param data
	 *            the raw data for the response. PAYLOAD bytes: 0 -
	 *            message type; 1 - LSB of the index or destination params; 2 -
	 *            MSB of the index or destination params; 3 - LSB of the profile
	 *            Id; 4 - MSB of the profile Id; 5 - LSB of the cluster Id; 6 -
	 *            MSB of the cluster Id; 7 - the source endpoint; 8 - the
	 *            destination endpoint; 9 - LSB of the options; 10 - MSB of the
	 *            options; 11 - LSB of the group Id; 12 - MSB of the group Id;
	 *            13 - the sequence; 14 - the message tag; 15 - the status;
	 *            16 - message contents length; messageContent bytes
	 * @param protocolVer
	 *            the protocol version
	 */
	public DeliveryCallbackResponse(final byte[] data, byte protocolVer) {
		super(data, protocolVer);
		// Frame id 63 is the only frame this class accepts.
		if (frameIdentifier != 63) {
			throw new IllegalArgumentException("Illegal frame id "
					+ ByteUtils.toHexString(frameIdentifier) + ". Must be "
					+ ByteUtils.toHexString(63));
		}
		// 17 bytes is the fixed header up to and including the length byte at index 16.
		if (payload.length < 17) {
			throw new IllegalArgumentException(
					"Insufficient length, minimum is 17 bytes");
		}
		this.type = payload[0];
		this.indexOrDestination = (short) EmberUtils.read16BitLitlleEndian(
				payload, 1);
		// The APS frame takes payload bytes 3 to 13, so the message tag starts at 14.
		this.apsFrame = EmberUtils.readApsFrame(payload, 3);
		this.messageTag = payload[14];
		this.status = payload[15];
		// The length byte is read unsigned, so values 128 to 255 are valid lengths.
		int messageLength = payload[16] & 0xff;
		// The payload must match exactly, so trailing bytes are rejected as well as short data; 17
		// plus 4 content bytes must be 21.
		if(payload.length != 17 + messageLength) {
			throw new IllegalArgumentException(
					"Insufficient length, messageContents do not fit");
		}
		this.messageContents = new byte[messageLength];
		System.arraycopy(payload, 17, messageContents, 0, messageLength);
	}

	/**
	 * @return the type of the outgoing message
	 */
	public byte getType() {
		return type;
	}

	/**
	 * @return indexOrDestination parameter from the callback
	 */
	public short getIndexOrDestination() {
		return indexOrDestination;
	}

	/**
	 * @return aps frame of the response
	 */
	public ApsFrame getApsFrame() {
		return apsFrame;
	}

	/**
	 * @return the message tag of the response
	 */
	public byte getMessageTag() {
		return messageTag;
	}

	/**
	 * @return the status of the response
	 */
	public byte getStatus() {
		return status;
	}

	/**
	 * @return the message content of the response
	 */
	public byte[] getMessageContents() {
		return messageContents;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("DeliveryCallbackResponse");
		sb.append("\n");
		sb.append("\tOutgoing Message Type: 0x");
		sb.append(ByteUtils.toHexString(getType() & 0xff));
		sb.append("\n");
		sb.append("\tIndex or Destination: 0x");
		sb.append(ByteUtils.toHexString(getIndexOrDestination() & 0xffff));
		sb.append("\n");
		sb.append("\tAps Frame: ");
		sb.append(getApsFrame());
		sb.append("\n");
		sb.append("\tMessage Tag: 0x");
		sb.append(ByteUtils.toHexString(getMessageTag() & 0xff));
		sb.append("\n");
		sb.append("\tStatus: 0x");
		sb.append(ByteUtils.toHexString(getStatus() & 0xff));
		sb.append("\n");
		sb.append("\tMessage Contents: ");
		sb.append(ByteUtils.bytesToHexString(getMessageContents()));
		return sb.toString();
	}
}
