package com.zalnoren.mbs.services.zigbee;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * This interface is used to represent ZigBee frame.
 * <p>
 * NOTE: This interface is not intended to be extended or implemented by any client code.
 */
@ConsumerType
public interface Frame {
	/**
	 * Used to mark that there is no transaction ID associated with a frame.
	 */
	public static final int UNKNWON_TX_ID = -1;

	/**
	 * Gets the data associated with this frame.
	 * 
	 * @return The byte array with the frame data. It contains the cluster-specific byte representation of the frame.
	 */
	byte[] getFrameData();

	/**
	 * Gets the transaction identifier associated with this frame. <br>
	 * 
	 * @return The transaction identifier associated with this frame or
	 *         {@link com.zalnoren.mbs.services.zigbee.Frame#UNKNWON_TX_ID} if it is unknown.
	 */
	int getTransactionId();
}
