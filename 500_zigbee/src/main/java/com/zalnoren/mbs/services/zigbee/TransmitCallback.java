package com.zalnoren.mbs.services.zigbee;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * The interface that identifies callback objects.
 * <p>
 * NOTE: This interface is not intended to be extended or implemented by any client code.
 */
@ConsumerType
public interface TransmitCallback {

	/**
	 * Notify the callback about new data received.
	 * 
	 * @param message
	 *            The new data represented as ZigBee message.
	 */
	void received(ZigBeeMessage message);

	/**
	 * Notify the callback about new confirmation received.
	 * 
	 * @param confirmation
	 *            The new confirmation.
	 */
	void received(ZigBeeConfirmation confirmation);
}
