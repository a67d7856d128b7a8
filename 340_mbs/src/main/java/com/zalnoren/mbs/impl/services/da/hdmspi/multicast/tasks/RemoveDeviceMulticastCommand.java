package com.zalnoren.mbs.impl.services.da.hdmspi.multicast.tasks;

import com.zalnoren.mbs.impl.services.da.hdmspi.devices.HomeDeviceSpiImpl;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.MulticastHandlerData;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;

/**
 * The <code>REMOVE_DEVICE</code> multicast command. It contains all necessary information  
 * to perform the multicast data for removing a device.
 */
public class RemoveDeviceMulticastCommand extends AbstractMulticastCommand {
	
	/**
	 * This is the group ID of the device that will be removed.
	 */
	private String groupID;
	
	/**
	 * The SPI implementation of the device that will be removed.
	 */
	private HomeDeviceSpiImpl deviceSpiImpl;
	
	/**
	 * The device that will be removed.
	 */
	private HomeDeviceSpi deviceSpi;

	/**
	 * Sets the information for the <code>REMOVE_DEVICE</code> multicast command.
	 * 
	 * @param groupID the group identifier
	 * @param deviceSpiImpl the home device SPI implementation
	 * @param deviceSpi the removed device
	 * @param adapterName the adapter name
	 * @param handlerData the reference to the multicast handler data
	 */
	public void init(String groupID, HomeDeviceSpiImpl deviceSpiImpl, HomeDeviceSpi deviceSpi, 
			String adapterName, MulticastHandlerData handlerData) {
		// The base fields are set first, then the device fields, so nothing from an earlier use
		// remains.
		super.init(adapterName, handlerData);
		this.groupID = groupID;
		this.deviceSpiImpl = deviceSpiImpl;
		this.deviceSpi = deviceSpi;
	}
	
	/**
	 * Clean resources.
	 */
	public void clear() {
		// Every field set in init is nulled, so a cleared instance keeps no reference to the
		// removed device.
		super.clear();
		this.groupID = null;
		this.deviceSpiImpl = null;
		this.deviceSpi = null;
	}

	/**
	 * Gets the group identifier of the removed device.
	 * 
	 * @return the group ID of the device
	 */
	public String getGroupID() {
		return this.groupID;
	}
	
	/**
	 * Gets the REMOVE_DEVICE multicast command type.
	 * 
	 * @return the <code>TYPE_REMOVE_DEVICE</code> command type
	 */
	public int getMulticastCommandType() {
		return TYPE_REMOVE_DEVICE;
	}
	
	/**
	 * Gets the SPI implementation of the removed device.
	 * 
	 * @return the home device SPI implementation
	 */
	public HomeDeviceSpiImpl getHomeDeviceSpiImpl() {
		return this.deviceSpiImpl;
	}
	
	/**
	 * Returns the removed device.
	 * 
	 * @return the removed device
	 */
	public HomeDeviceSpi getHomeDeviceSpi() {
		return this.deviceSpi;
	}

}
