package com.zalnoren.mbs.services.zigbee;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * This interface represents message that can be send or receive to/from a remote {@link com.zalnoren.mbs.services.zigbee.ZigBeeDevice}s.
 * <p>
 * NOTE: This interface is not intended to be extended or implemented by any client code.
 */
@ConsumerType
public interface ZigBeeMessage {

	/**
	 * Use as Source Endpoint to indicate that it should be determined from Simple Descriptors.
	 */
	public static final int INITIAL_SOURCE_ENDPOINT = -1;

	/**
	 * Gets the IEEE address.
	 * 
	 * @return The IEEE address of the message destination. Note: The implementer of this method should take care of the endianness of the byte array.
	 */
	byte[] getIEEEAddress();

	/**
	 * Get the network address.
	 * 
	 * @return The network address of the message destination. Note: The implementer of this method should take care of the endianness of the byte array.
	 */
	byte[] getNetworkAddress();

	/**
	 * Get the destination endpoint.
	 * 
	 * @return The endpoint of this message destination.
	 */
	int getDestinationEndpoint();

	/**
	 * Get the source endpoint.
	 * 
	 * @return The endpoint of this message source.
	 */
	int getSourceEndpoint();

	/**
	 * Get the profile identifier.
	 * 
	 * @return The public identifier of this message profile.
	 */
	int getProfileId();

	/**
	 * Get the cluster identifier.
	 * 
	 * @return The public identifier of this message cluster.
	 */
	int getClusterId();

	/**
	 * Get the transmission mode.
	 * 
	 * @return The transmission mode.
	 */
	int getTransmissionMode();

	/**
	 * Get the frame of the message.
	 * 
	 * @return The ZigBee frame associated with the message or <code>null</code>.
	 */
	Frame getFrame();
	
	/**
	 * Sets the source endpoint.
	 * @param sourceEndpoint 
	 * 
	 */
	void setSourceEndpoint(int sourceEndpoint);
	
	/**
	 * Sets the profile identifier.
	 * @param profileId
	 */
	void setProfileId(int profileId);
}
