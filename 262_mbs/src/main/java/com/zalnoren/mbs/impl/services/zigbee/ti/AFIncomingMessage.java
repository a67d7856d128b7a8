/*
 * Parses an incoming AF message from the coordinator's payload into addressing, link and timing
 * fields, and wraps the carried bytes as a Frame. Source endpoint 0 is decoded as a ZDO frame. Any
 * other endpoint is decoded as a ZCL frame, and that frame's own transaction id replaces the one
 * in the header. AFMessageHandler turns instances into ZigBeeMessage objects.
 */
package com.zalnoren.mbs.impl.services.zigbee.ti;

import com.zalnoren.mbs.services.zigbee.Frame;
import com.zalnoren.mbs.services.zigbee.ti.TIMessage;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrameImpl;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOFrameImpl;

public class AFIncomingMessage extends TIMessage {

	private final int groupId, clusterId, sourceEndpoint, destinationEndpoint, securityUse, linkQuality;
	private final byte[] nwkAddr = new byte[2];
	private Frame zFrame;
	private final boolean wasBroadcast;
	private final long timestamp;
	private int txId;

	public AFIncomingMessage(byte[] data) {
		super(data);
		groupId = ByteUtils._16BitLittleEndianToInt(payload, 0);
		clusterId = ByteUtils._16BitLittleEndianToInt(payload, 2);
		// Bytes 4 and 5 hold the source short address; they are copied into nwkAddr through
		// ByteUtils.invert.
		ByteUtils.invert(payload, 4, nwkAddr, 0, 2);
		sourceEndpoint = payload[6] & 0xff;
		destinationEndpoint = payload[7] & 0xff;
		wasBroadcast = payload[8] != 0;
		linkQuality = payload[9] & 0xff;
		securityUse = payload[10] & 0xff;
		// Bytes 11..14 form a little-endian 32-bit timestamp.
		timestamp = ByteUtils._32BitLittleEndianToInt(payload, 11);
		// Byte 15 is stored without a 0xff mask, so it stays signed; ZCL frames overwrite it
		// below.
		txId = payload[15];
		// Byte 16 declares the frame length, capped by the bytes actually left after index 17.
		// With a 20-byte payload and a declared length of 5, only 3 bytes are copied.
		int frameLength = Math.min(payload[16] & 0xff, Math.max(payload.length - 17, 0));
		byte[] frameData = new byte[frameLength];
		System.arraycopy(payload, 17, frameData, 0, frameData.length);
		zFrame = null;
		// Endpoint 0 is decoded as ZDO, and its frame keeps the header's transaction id.
		if (sourceEndpoint == 0) {
			zFrame = new ZDOFrameImpl(frameData);
		} else {
			zFrame = new ZCLFrameImpl(frameData);
			txId = zFrame.getTransactionId(); // ZCL frames carry their own transaction id
		}
	}

	public int getGroupId() {
		return groupId;
	}

	public int getClusterId() {
		return clusterId;
	}

	public byte[] getNetworkAddress() {
		return nwkAddr;
	}

	public int getSourceEndpoint() {
		return sourceEndpoint;
	}

	public int getDestinationEndpoint() {
		return destinationEndpoint;
	}

	/**
	 * @return The frame which represent the data in ZigBee packet
	 */
	public Frame getFrame() {
		return zFrame;
	}

	public boolean wasBroadcast() {
		return wasBroadcast;
	}

	public int getLinkQuality() {
		return linkQuality;
	}

	public int getSecurityUse() {
		return securityUse;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getTransactionId() {
		return txId;
	}

	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		buff.append("AF Incoming Message: "); //$NON-NLS-1$

		buff.append("\n\tGroup Id: "); //$NON-NLS-1$
		buff.append(getGroupId());

		buff.append("\n\tCluster Id: "); //$NON-NLS-1$
		buff.append(getClusterId());

		buff.append("\n\tNetwork Address"); //$NON-NLS-1$
		buff.append(ByteUtils.bytesToHexString(getNetworkAddress()));

		buff.append("\n\tSource endpoint: "); //$NON-NLS-1$
		buff.append(getSourceEndpoint());

		buff.append("\n\tDestination endpoint: "); //$NON-NLS-1$
		buff.append(getDestinationEndpoint());

		buff.append("\n\tFrame data: "); //$NON-NLS-1$
		// The constructor sets zFrame on both branches, so getFrame does not return null here.
		buff.append(ByteUtils.bytesToHexString(getFrame().getFrameData()));

		buff.append("\n\tWas broadcast: "); //$NON-NLS-1$
		buff.append(wasBroadcast());

		buff.append("\n\tLink Quality: "); //$NON-NLS-1$
		buff.append(getLinkQuality());

		buff.append("\n\tSecurity use: "); //$NON-NLS-1$
		buff.append(getSecurityUse());

		buff.append("\n\tTimestamp: "); //$NON-NLS-1$
		buff.append(getTimestamp());

		buff.append("\n\tTransaction Id: "); //$NON-NLS-1$
		buff.append(getTransactionId());

		return buff.toString();
	}
}
