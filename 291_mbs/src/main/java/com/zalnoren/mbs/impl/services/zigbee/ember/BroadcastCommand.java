package com.zalnoren.mbs.impl.services.zigbee.ember;

import com.zalnoren.mbs.services.zigbee.ember.EZSPMessage;
import com.zalnoren.mbs.services.zigbee.ember.EmberUtils;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;

/**
 * Command that sends a broadcast message.
 **/
public class BroadcastCommand extends EZSPMessage {

	private final short destination;
	private final ApsFrame apsFrame;
	private final byte radius;
	private final byte messageTag;
	private final byte[] messageContents;

	/**
	 * Constructor
	 * 
	 * @param sequence
	 *            the sequence of the command
	 * @param destination
	 *            the destination of the command
	 * @param srcEp
	 *            the source endpoint of the command
	 * @param destEp
	 *            the destination endpoint of the command
	 * @param clusterId
	 *            the cluster id
	 * @param profileId
	 *            the profile id
	 * @param options
	 *            the options
	 * @param radius
	 *            the radius
	 * @param dataPayload
	 *            the payload
	 * @param protocolVer
	 *            the protocol version
	 */
	public BroadcastCommand(final byte sequence, final short destination,
			final byte srcEp, final byte destEp, final short clusterId,
			final short profileId, final short options, final byte radius,
			final byte[] dataPayload, byte protocolVer) {
		// Frame id 54 is passed to the superclass, which sets the frame identifier for this
		// command.
		super(sequence, 0, 54, null, protocolVer);
		this.destination = destination;
		this.apsFrame = new ApsFrame(profileId, clusterId, srcEp, destEp,
				options, (short) 0, sequence);
		this.radius = radius;
		// The message tag equals the sequence, so delivery callbacks can be matched back by
		// sequence.
		this.messageTag = sequence;
		// The fixed header is 16 bytes: destination 2, profile 2, cluster 2, endpoints 2, options
		// 2, group 2, sequence, radius, tag, length. A 5-byte payload gives 21 bytes.
		this.payload = new byte[16 + dataPayload.length];
		EmberUtils.write16BitLitlleEndian(destination, payload, 0);
		EmberUtils.write16BitLitlleEndian(apsFrame.getProfileId(), payload, 2);
		EmberUtils.write16BitLitlleEndian(apsFrame.getClusterId(), payload, 4);
		payload[6] = apsFrame.getSourceEndpoint();
		payload[7] = apsFrame.getDestinationEndpoint();
		EmberUtils.write16BitLitlleEndian(apsFrame.getOptions(), payload, 8);
		EmberUtils.write16BitLitlleEndian(apsFrame.getGroupId(), payload, 10);
		payload[12] = sequence;
		payload[13] = radius;
		payload[14] = this.messageTag;
		// The length is one byte, so payloads over 255 bytes give a wrong length field while all
		// bytes are still copied.
		payload[15] = (byte) dataPayload.length;
		System.arraycopy(dataPayload, 0, this.payload, 16, dataPayload.length);
		// The caller's array is kept, not copied, so later changes to it show up in
		// getMessageContents.
		this.messageContents = dataPayload;
	}

	/**
	 * @return the destination of the command
	 */
	public short getDestination() {
		return destination;
	}

	/**
	 * @return the aps frame of the command
	 */
	public ApsFrame getApsFrame() {
		return apsFrame;
	}

	/**
	 * @return the radius of the command
	 */
	public byte getRadius() {
		return radius;
	}

	/**
	 * @return the message tag of the command
	 */
	public byte getMessageTag() {
		return messageTag;
	}

	/**
	 * @return the message contents of the command
	 */
	public byte[] getMessageContents() {
		return messageContents;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("BroadcastCommand");
		sb.append("\n");
		sb.append("\tDestination: 0x");
		sb.append(ByteUtils.toHexString(getDestination() & 0xffff));
		sb.append("\n");
		sb.append("\tAps Frame: ");
		sb.append(getApsFrame() != null ? getApsFrame().toString() : "null");
		sb.append("\n");
		sb.append("\tRadius: ");
		sb.append(ByteUtils.toHexString(getRadius() & 0xff));
		sb.append("\n");
		sb.append("\tMessage Tag: 0x");
		sb.append(ByteUtils.toHexString(getMessageTag() & 0xff));
		sb.append("\n");
		sb.append("\tMessage Contents: ");
		sb.append(ByteUtils.bytesToHexString(getMessageContents()));
		return sb.toString();
	}
}
