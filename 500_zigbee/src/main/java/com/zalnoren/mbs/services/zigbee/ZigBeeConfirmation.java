package com.zalnoren.mbs.services.zigbee;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * This interface represents message send confirmation.
 * <p>
 * NOTE: This interface is not intended to be extended or implemented by any client code.
 */
@ConsumerType
public interface ZigBeeConfirmation {

	/**
	 * Gets the remote network address.
	 * 
	 * @return The remote network address of the message or <code>null</code> if not set.
	 */
	byte[] getRemoteNetworkAddress();

	/**
	 * Gets the remote endpoint.
	 * 
	 * @return The endpoint of the message.
	 */
	int getRemoteEndpoint();

	/**
	 * Gets the IEEE address.
	 * 
	 * @return The IEEE address of the message or <code>null</code> if not set.
	 */
	byte[] getRemoteIEEEAddress();

	/**
	 * Gets the status.
	 * 
	 * @return The status of the message.
	 */
	int getStatus();

	/**
	 * Gets the reason for a failed confirmation if there is one.
	 * 
	 * @return The reason for a failed transmit.
	 */
	String getReason();

	/**
	 * Gets the ID of the ZigBeeMessage this confirmation is for.
	 * 
	 * @return The message ID or <code>-1</code> if not set.
	 */
	int getId();
}
