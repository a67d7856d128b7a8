package com.zalnoren.mbs.services.zigbee;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * This interface represents ZigBee Network Command frame.
 * <p>
 * NOTE: This interface is not intended to be extended or implemented by any client code.
 */
@ConsumerType
public interface ZNCFrame extends Frame {
	/**
	 * Route Request cmd id.
	 */
	public static final int ROUTE_REQUEST = 0x01;
	/**
	 * Route Reply cmd id.
	 */
	public static final int ROUTE_REPLY = 0x02;
	/**
	 * Network Status cmd id.
	 */
	public static final int NETWORK_STATUS = 0x03;
	/**
	 * Leave cmd id.
	 */
	public static final int LEAVE = 0x04;
	/**
	 * Route Record cmd id.
	 */
	public static final int ROUTE_RECORD = 0x05;
	/**
	 * Rejoin Request cmd id.
	 */
	public static final int REJOIN_REQUEST = 0x06;
	/**
	 * Rejoin Response cmd id.
	 */
	public static final int REJOIN_RESPONSE = 0x07;
	/**
	 * Link Status cmd id
	 */
	public static final int LINK_STATUS = 0x08;
	/**
	 * Network Report cmd id
	 */
	public static final int NETWORK_REPORT = 0x09;
	/**
	 * Network Update cmd id
	 */
	public static final int NETWORK_UPDATE = 0x0a;
	
	/**
	 * Gets ZigBee Network Command frame identifier.
	 * 
	 * @return the cmdId
	 */
	public abstract int getCommandIdentifier();

	/**
	 * Gets ZigBee Network Command payload.
	 * 
	 * @return the payload
	 */
	public abstract byte[] getPayload();
}
