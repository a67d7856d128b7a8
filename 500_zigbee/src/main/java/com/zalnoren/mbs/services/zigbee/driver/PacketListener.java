package com.zalnoren.mbs.services.zigbee.driver;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * A service interface that must be implemented by a client in order to be
 * notified when a packet is received.
 */
@ConsumerType
public interface PacketListener {

	/**
	 * Notifies the client that a packet is received.
	 *
	 * @param data
	 *            the data in the packet received
	 *
	 * @return the client's answer for the received packet
	 */
	boolean receivedPacket(byte[] data);
}
