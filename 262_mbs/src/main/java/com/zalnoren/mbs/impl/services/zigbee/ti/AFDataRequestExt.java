/*
 * Builds the outgoing AF data request packet for a ZCL frame, and can also wrap raw bytes of the
 * same command. The main constructor picks a destination address mode and lays out a fixed 20-byte
 * header followed by the frame bytes in payload. It then copies payload into data behind a short
 * header. It keeps the request parameters for the getters, and computes the command ids a reply
 * may carry, which isValidResponseCommand checks.
 */
package com.zalnoren.mbs.impl.services.zigbee.ti;

import com.zalnoren.mbs.services.zigbee.Frame;
import com.zalnoren.mbs.services.zigbee.ti.TIMessage;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zcl.utils.ZCLUtils;

public class AFDataRequestExt extends TIMessage {

	/**
	 * AFMessageHandler passes this for every ZCL request it builds, and it is written as the
	 * radius byte.
	 */
	public static final int DEFAULT_BROADCAST_RADIUS = 7;
	public static final int DEFAULT_TRANSMIT_OPTION = 0x10;
	private int txId;
	private int sourceEndpoint;
	private int destinationEndpoint;
	private int clusterId;
	private int broadcastRadius;
	private int transmitOptions;
	private byte[] nwkAddr;
	private int transmissionMode;
	private byte[] ieeeAddr;
	private int[] validResponseCommandIds;
	private Frame frame;

	public AFDataRequestExt(byte[] data) {
		super(0x20, 0x04, 0x02, data);
	}

	public AFDataRequestExt(int transmissionMode, byte[] ieeeAddr, byte[] nwkAddr, int destinationEndpoint, int sourceEndpoint, int profileId, int clusterId, int transmitOptions, int broadcastRadius, Frame frame) {
		byte[] frData = frame.getFrameData();
		this.frame = frame;
		
		// Payload is 1 mode + 8 address + 1 endpoint + 2 PAN id + 1 source endpoint + 2 cluster +
		// 1 transaction id + 1 options + 1 radius + 2 length = 20 bytes, plus the frame. A 3-byte
		// frame gives a 23-byte payload, copied into data[4..26] of a 28-byte array; data[0] and
		// the last byte are not written here.
		data = new byte[25 + frData.length];
		payload = new byte[20 + frData.length];
		
		this.transmissionMode = transmissionMode;
		this.ieeeAddr = ieeeAddr;
		this.nwkAddr = nwkAddr;
		this.txId = frame.getTransactionId();
		this.sourceEndpoint = sourceEndpoint;
		this.destinationEndpoint = destinationEndpoint;
		this.clusterId = clusterId;
		this.broadcastRadius = broadcastRadius;
		this.transmitOptions = transmitOptions;
		this.subsystem = 0x04;
		this.type = 0x20;
		this.id = 0x02;

		int offset = 0;
		
		// Transmission mode 2 gives address mode 1. Otherwise a non-null nwkAddr gives 2, and only
		// a null nwkAddr falls back to 3 with the IEEE address. Modes 1 and 2 both read nwkAddr.
		int destAddressMode = -1;
		if (transmissionMode == 2) {
			destAddressMode = 1;
		}
		else if (nwkAddr != null) {
			destAddressMode = 2;
		}
		else {
			destAddressMode = 3;
		}
		
		payload[offset++] = (byte) (destAddressMode & 0xff);
		
		// adding destAddr----there we have either 16 bit NWK address or 64 bit IEEE address
		if (destAddressMode == 3) {
			// The address slot is 8 bytes whatever is written, so a 2-byte short address leaves
			// the remaining six bytes zero.
			ByteUtils.invert(ieeeAddr, 0, payload, offset, ieeeAddr.length);
		} else {
			ByteUtils.invert(nwkAddr, 0, payload, offset, nwkAddr.length);
		}
		
		// moving offset 8 bytes
		offset += 8;
		
		// adding destEndpoint---one byte
		payload[offset++] = (byte) destinationEndpoint;
		
		// moving offset 2 bytes
		offset += 2;	// TODO: dstPanId
		
		// adding sourceEndpoint---one byte
		payload[offset++] = (byte) sourceEndpoint;
		
		// adding clusterId---2 bytes
		ByteUtils._16BitsToLittleEndian(clusterId, payload, offset);
		
		// moving offset 2 bytes
		offset += 2;
		
		// adding transaction id
		payload[offset++] = (byte) frame.getTransactionId();
		
		// adding transmission options
		payload[offset++] = (byte) transmitOptions;
		
		// adding radius
		payload[offset++] = (byte) broadcastRadius;
		
		// adding len of data
		ByteUtils._16BitsToLittleEndian(frData.length, payload, offset);
		// Offset is now 20, where the frame bytes begin.
		offset += 2;
		
		// adding real data
		System.arraycopy(frData, 0, payload, offset, frData.length);
		
		
		
		// adding length of the payload to the overall packet
		data[1] = (byte) payload.length;
		
		// adding type and subsystem----one's Command and two's subssystem
		data[2] = 0x24;
		
		// adding command id
		data[3] = 0x02;
		
		// adding payload
		System.arraycopy(payload, 0, data, 4, payload.length);

		// Computed from ZCL metadata for this profile, cluster and frame.
		validResponseCommandIds = ZCLUtils.getGeneratedCommandIds(Activator.zclMetaDataService, profileId, clusterId, frame);
	}

	/**
	 * With no computed id list every command id is accepted; otherwise cmdId must be in the list.
	 */
	public boolean isValidResponseCommand(int cmdId) {
		if (validResponseCommandIds != null) {
			return ByteUtils.contains(cmdId, validResponseCommandIds);
		}
		return true;
	}

	public int getTransactionId() {
		return txId;
	}

	public int getSourceEndpoint() {
		return sourceEndpoint;
	}

	public int getDestinationEndpoint() {
		return destinationEndpoint;
	}

	public int getClusterId() {
		return clusterId;
	}

	public int getBroadcastRadius() {
		return broadcastRadius;
	}

	public int getTransmitOptions() {
		return transmitOptions;
	}

	@Override
	public int getTransmissionMode() {
		return transmissionMode;
	}

	public byte[] getIEEEAddress() {
		return ieeeAddr;
	}

	/**
	 * @return The frame which represent the data in ZigBee packet
	 */
	public Frame getFrame() {
		return frame;
	}

	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		buff.append("AF Data Request: "); //$NON-NLS-1$

		buff.append("\n\tTransaction Id: "); //$NON-NLS-1$
		buff.append(getTransactionId());

		buff.append("\n\tSource endpoint: "); //$NON-NLS-1$
		buff.append(getSourceEndpoint());

		buff.append("\n\tDestination endpoint: "); //$NON-NLS-1$
		buff.append(getDestinationEndpoint());

		buff.append("\n\tCluster Id: "); //$NON-NLS-1$
		buff.append(getClusterId());

		buff.append("\n\tBroadcast radius: "); //$NON-NLS-1$
		buff.append(getBroadcastRadius());

		buff.append("\n\tTransmit options: "); //$NON-NLS-1$
		buff.append(getTransmitOptions());

		// The hex dump is added only when a non-empty payload exists.
		if (getPayload() != null && getPayload().length > 0) {
			buff.append("\n\tPayload: "); //$NON-NLS-1$
			buff.append(ByteUtils.bytesToHexString(getPayload()));
		}
		return buff.toString();
	}

	public byte[] getNetworkAddress() {
		return nwkAddr;
	}
}
