package com.zalnoren.mbs.services.zigbee;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * <p> ZigBeeMessageInterpan represents an interpan frame.
 */
@ConsumerType
public interface ZigBeeMessageInterpan extends ZigBeeMessage {
	/**
	 * These constants are the values accepted by setAddressMode and returned by getAddressMode.
	 */
	public final static int ADDRESS_MODE_NODE = 0;

	public final static int ADDRESS_MODE_GROUP = 1;

	public final static int ADDRESS_MODE_IEEE = 2;


	/**
	 * Gets the PAN address of the frame.
	 * @return the PAN address
	 */
	public byte[] getPanAddress ();
	
	/**
	 * Gets the address mode of the packet.
	 * @return The address mode.
	 * @see #ADDRESS_MODE_NODE
	 * @see #ADDRESS_MODE_GROUP
	 * @see #ADDRESS_MODE_IEEE
	 */
	public int getAddressMode ();
	
	/**
	 * Sets the PAN address of the packet.
	 * @param panAddress the PAN address of the packet.
	 */
	public void setPanAddress (byte[] panAddress);
	
	/**
	 * Sets the address mode of the packet.
	 * @param addressMode the address mode of the packet.
	 * @see #ADDRESS_MODE_NODE
	 * @see #ADDRESS_MODE_GROUP
	 * @see #ADDRESS_MODE_IEEE
	 */
	public void setAddressMode (int addressMode);
}
