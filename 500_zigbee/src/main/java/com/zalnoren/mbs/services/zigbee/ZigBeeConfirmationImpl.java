/*
 * Holds the outcome of one sent message: the remote IEEE and network addresses, the remote
 * endpoint, a status code, an optional reason and an optional message id. The constructors store
 * these values, the getters return them unchanged, and toString formats them for logging.
 */
package com.zalnoren.mbs.services.zigbee;

import com.zalnoren.mbs.services.zigbee.util.ByteUtils;

/**
 * This class implements ZigBeeConfirmation.
 */
public class ZigBeeConfirmationImpl implements ZigBeeConfirmation {
	private final byte[] remoteIEEEAddress;
	private final byte[] remoteNWKddress;
	private final int remoteEndpoint;
	private final int status;
	private final String reason;
	/**
	 * The default of -1 means the id is not set. getId returns it as is, and toString leaves out
	 * the Id line when it is -1. Only the six-argument constructor replaces it.
	 */
	private int id = -1;

	/**
	 * This constructor leaves id at its default of -1.
	 */
	public ZigBeeConfirmationImpl(byte[] remoteIEEEAddress, byte[] remoteNWKddress, int remoteEndpoint, int status,
			String reason) {
		this.remoteIEEEAddress = remoteIEEEAddress;
		this.remoteNWKddress = remoteNWKddress;
		this.remoteEndpoint = remoteEndpoint;
		this.status = status;
		this.reason = reason;
	}

	public ZigBeeConfirmationImpl(byte[] remoteIEEEAddress, byte[] remoteNWKddress, int remoteEndpoint, int status,
			String reason, int id) {
		this.remoteIEEEAddress = remoteIEEEAddress;
		this.remoteNWKddress = remoteNWKddress;
		this.remoteEndpoint = remoteEndpoint;
		this.status = status;
		this.reason = reason;
		this.id = id;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalnoren.mbs.services.zigbee.ZigBeeConfirmation#getRemoteNetworkAddress()
	 */
	public byte[] getRemoteNetworkAddress() {
		return remoteNWKddress;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalnoren.mbs.services.zigbee.ZigBeeConfirmation#getRemoteIEEEAddress()
	 */
	public byte[] getRemoteIEEEAddress() {
		return remoteIEEEAddress;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalnoren.mbs.services.zigbee.ZigBeeConfirmation#getRemoteEndpoint()
	 */
	public int getRemoteEndpoint() {
		return remoteEndpoint;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalnoren.mbs.services.zigbee.ZigBeeConfirmation#getStatus()
	 */
	public int getStatus() {
		return status;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalnoren.mbs.services.zigbee.ZigBeeConfirmation#getReason()
	 */
	public String getReason() {
		return reason;
	}

	public String toString() {
		// The capacity of 120 is only a starting size; the builder grows if the addresses or the
		// reason are longer.
		StringBuilder sb = new StringBuilder(120).append("ZigBeeConfirmation");
		if (id != -1) {
			sb.append("\n");
			sb.append("\tId: ");
			sb.append(ByteUtils.toHexString(getId()));
			sb.append("\n");
		}
		sb.append("\n");
		sb.append("\tIEEE Address: ");
		sb.append(ByteUtils.bytesToHexString(getRemoteIEEEAddress()));
		sb.append("\n");
		sb.append("\tNWK Address: ");
		sb.append(ByteUtils.bytesToHexString(getRemoteNetworkAddress()));
		sb.append("\n");
		sb.append("\tStatus: ");
		// The status is named through StatusEnumeration, so any code not listed there, such as 5,
		// prints as "UNKNOWN".
		sb.append(StatusEnumeration.getString(status));
		// A null reason leaves out the Reason line, so the text then ends at the Status line.
		if (reason != null) {
			sb.append("\n");
			sb.append("\tReason: ");
			sb.append(reason);
		}
		return sb.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalnoren.mbs.services.zigbee.ZigBeeConfirmation#getId()
	 */
	public int getId() {
		return id;
	}
}
