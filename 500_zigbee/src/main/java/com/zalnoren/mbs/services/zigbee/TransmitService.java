package com.zalnoren.mbs.services.zigbee;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This Transmit service provided to other ZigBee services and profiles for exchanging data over ZigBee network.
 * <p>
 * NOTE: This interface is not intended to be implemented by any client code.
 */
@ProviderType
public interface TransmitService {

	/**
	 * Sends the specified data that will be transmitted according to the specified destination endpoint,
	 * destination address, cluster ID, transmit sequence number.
	 * 
	 * @param message
	 *            The data represented as ZigBee message.
	 * @throws ZigBeeException
	 *             If the sending of the data fails or there is no active
	 *             {@link com.zalnoren.mbs.services.zigbee.CoordinatorConnection} extensions.
	 */
	public void sendZigBeeMessage(ZigBeeMessage message) throws ZigBeeException;

	/**
	 * Sends the specified data that will be transmitted according to the specified destination endpoint,
	 * destination address, cluster ID, transmit sequence number.
	 * 
	 * @param message
	 *            The data represented as ZigBee message.
	 * @param callback
	 *            Callback for received confirmation. Confirmations are messages received with the same transaction
	 *            identifier as the sent frame. <code>null</code> may be used as call-back, but then it is not possible
	 *            to correlate between a message and a received confirmation.
	 * 
	 * @throws ZigBeeException
	 *             If the sending of the data fails or there is no active
	 *             {@link com.zalnoren.mbs.services.zigbee.CoordinatorConnection} extensions.
	 */
	public void sendZigBeeMessage(ZigBeeMessage message, TransmitCallback callback) throws ZigBeeException;

	/**
	 * Sends the specified data that will be transmitted according to the specified destination endpoint,
	 * destination address, cluster ID, transmit sequence number.
	 * 
	 * @param message
	 *            The data represented as ZigBee message.
	 * @param callback
	 *            Callback for received confirmation. Confirmations are messages received with the same transaction
	 *            identifier as the sent frame. <code>null</code> may be used as call-back, but then it is not possible
	 *            to correlate between a message and a received confirmation.
	 * @param timeout
	 *            Interval in milliseconds over which no confirmation is expected. It is used to remove the stored
	 *            callback. From this point all responses to the transaction identifier are treated as
	 *            not correlated.
	 * 
	 * @throws ZigBeeException
	 *             If the sending of the data fails or there is no active
	 *             {@link com.zalnoren.mbs.services.zigbee.CoordinatorConnection} extensions.
	 */
	public void sendZigBeeMessage(ZigBeeMessage message, TransmitCallback callback, long timeout) throws ZigBeeException;

	/**
	 * Copy of the {@link #sendZigBeeMessage(ZigBeeMessage)} plus waiting the response.
	 * 
	 * @param message
	 *            The data represented as ZigBee message.
	 * @return the response as ZigBee message.
	 * @throws ZigBeeException
	 *             If the sending of the data fails or there is no active
	 *             {@link com.zalnoren.mbs.services.zigbee.CoordinatorConnection} extensions or the response timed out.
	 */
	public ZigBeeMessage sendZigBeeMessageBlocking(ZigBeeMessage message) throws ZigBeeException;

	/**
	 * Copy of the {@link #sendZigBeeMessage(ZigBeeMessage, TransmitCallback, long)} plus waiting the response.
	 * 
	 * @param message
	 *            The data represented as ZigBee message.
	 * @param timeout
	 *            Interval in milliseconds over which no response is expected.
	 * @return the response as ZigBee message.
	 * @throws ZigBeeException
	 *             If the sending of the data fails or there is no active
	 *             {@link com.zalnoren.mbs.services.zigbee.CoordinatorConnection} extensions or the response timed out.
	 */
	public ZigBeeMessage sendZigBeeMessageBlocking(ZigBeeMessage message, long timeout) throws ZigBeeException;

	/**
	 * Get supported transmit modes
	 * 
	 * @return the supported transmit modes as a bit mask.
	 */
	public int getSupportedTransmitModes();
}
