package com.zalnoren.mbs.impl.services.zigbee.freescale;

import com.zalnoren.mbs.services.zigbee.Constants;
import com.zalnoren.mbs.services.zigbee.freescale.FreescaleMessage;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;

/**
 * Class representing ZDP message.
 * 
 */
public class ZDPMessage extends FreescaleMessage {
	
	/**
	 * Little-endian byte order as read from the frame is reversed here, so this holds the order
	 * used by the unified driver API; null when the opcode carries no address or the frame is too
	 * short.
	 */
	private final byte[] networkAddress;
	private final byte[] ieeeAddress;
	private final byte[] dataPayload;
	
	/**
	 * Construct new ZDP message from given data bytes.
	 * 
	 * @param data raw data bytes representing message
	 */
	public ZDPMessage(byte[] data) {
		super(data);
		switch (operationCode) {
			case ZDPMessageHandler.NWK_ADDR_RSP:
			case ZDPMessageHandler.IEEE_ADDR_RSP:
				// Addresses are sent in reversed byte order compared to the unified ZigBee driver API;
				// both addresses are present in these responses
				if (data.length >= 15) {
					networkAddress = new byte[2];
					ieeeAddress = new byte[8];
					// The IEEE address occupies bytes 5..12 and the network address bytes 13..14,
					// which is why 15 bytes are required.
					ByteUtils.invert(data, 5, ieeeAddress, 0, 8);
					ByteUtils.invert(data, 13, networkAddress, 0, 2);
				} else {
					networkAddress = null;
					ieeeAddress = null;
				}
				break;
			case ZDPMessageHandler.NODE_DESCR_RSP:
			case ZDPMessageHandler.POWER_DESCR_RSP:
			case ZDPMessageHandler.SIMPLE_DESCR_RSP:
			case ZDPMessageHandler.ACTIVE_EP_RSP:
			case ZDPMessageHandler.MATCH_DESC_RSP:
				// Inverting them respectively to get the right address
				if (data.length >= 7) {
					networkAddress = new byte[2];
					// Descriptor and endpoint responses carry the network address at bytes 5..6,
					// so at least 7 bytes are needed.
					ByteUtils.invert(data, 5, networkAddress, 0, 2);
				} else {
					networkAddress = null;
				}
				ieeeAddress = null;
				break;
			default:
				networkAddress = null;
				ieeeAddress = null;
				break;
		}

		// Get the actual data that we need
		int payloadLength = Math.max(0, data.length - 5);
		dataPayload = new byte[payloadLength];
		System.arraycopy(data, 4, dataPayload, 0, payloadLength);
	}

	/**
	 * Create new ZDP message from given parameters.
	 * 
	 * @param groupCode message group code
	 * @param operationCode message operation code
	 * @param networkAddress network address (inverted when written into the message)
	 * @param ieeeAddress IEEE address
	 * @param payload data payload
	 */
	public ZDPMessage(int groupCode, int operationCode, byte[] networkAddress, byte[] ieeeAddress, byte[] payload) {
		// Callers must pass a non-null payload; its length sizes the frame.
		super(groupCode, operationCode);
		// The arrays are stored as given, not copied, so later changes by the caller show through
		// the getters.
		this.ieeeAddress = ieeeAddress;
		this.networkAddress = networkAddress;
		this.dataPayload = payload;
		int payloadLength = payload.length;
		
		// Length of the final message: payload plus header, address and trailing bytes
		int msgLen = payloadLength + 7;
		
		switch (operationCode) {
			case ZDPMessageHandler.NWK_ADDR_REQ:
				data = new byte[msgLen];
				this.data[1] = (byte) groupCode;
				this.data[2] = (byte) operationCode;
				// The length byte counts everything except the first five frame bytes; values
				// above 127 wrap through the byte cast.
				this.data[3] = (byte) ((byte) msgLen - 5);
				// Sent to "all devices with receiver enabled when idle"; the constant is inverted
				// so that it goes to the bus in the right byte order
				ByteUtils.invert(Constants._16_BIT_BROADCAST_ADDRESS_RX_ON_IDLE, 0, this.data, 4, 2);
				System.arraycopy(payload, 0, this.data, 4 + 2, payloadLength);
				break;
			case ZDPMessageHandler.ACTIVE_EP_REQ:
				// One extra byte is reserved in the frame for this request
				msgLen++;
				data = new byte[msgLen];
				this.data[1] = (byte) groupCode;
				this.data[2] = (byte) operationCode;
				this.data[3] = (byte) ((byte) msgLen - 5);
				// Requires a 2-byte network address; a null address fails here.
				ByteUtils.invert(networkAddress, 0, this.data, 4, 2);
				System.arraycopy(payload, 0, this.data, 4 + 2, payloadLength);
				break;
			default:
				data = new byte[msgLen];
				this.data[1] = (byte) groupCode;
				this.data[2] = (byte) operationCode;
				this.data[3] = (byte) ((byte) msgLen - 5);
				ByteUtils.invert(networkAddress, 0, this.data, 4, 2);
				System.arraycopy(payload, 0, this.data, 4 + 2, payloadLength);
				break;
		}
	}
	
	/**
	 * Returns the networkAddress.
	 * 
	 * @return the networkAddress
	 */
	public byte[] getNetworkAddress() {
		return networkAddress;
	}
	
	/**
	 * Returns the IEEE address.
	 * 
	 * @return the IEEE address
	 */
	public byte[] getIEEEAddress() {
		return ieeeAddress;
	}
	
	/**
	 * Returns the dataPayload.
	 * 
	 * @return the dataPayload
	 */
	public byte[] getDataPayload() {
		return dataPayload;
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Null addresses are passed through to the hex helper as they are, for example when an
		// opcode carries no address.
		StringBuilder b = new StringBuilder("ZDP message"); //$NON-NLS-1$
		b.append("\tNetworkAddress: "); //$NON-NLS-1$
		b.append(ByteUtils.bytesToHexString(getNetworkAddress()));
		b.append("\n"); //$NON-NLS-1$
		b.append("\tIEEEAddress: "); //$NON-NLS-1$
		b.append(ByteUtils.bytesToHexString(getIEEEAddress()));
		b.append("\n"); //$NON-NLS-1$
		b.append("\tPayload: ");		 //$NON-NLS-1$
		b.append(ByteUtils.bytesToHexString(getDataPayload()));
		b.append("\n"); //$NON-NLS-1$
		return b.toString();
	}
	
}
