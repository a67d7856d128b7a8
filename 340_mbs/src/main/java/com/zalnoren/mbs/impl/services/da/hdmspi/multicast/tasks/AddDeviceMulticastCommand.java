package com.zalnoren.mbs.impl.services.da.hdmspi.multicast.tasks;

import com.zalnoren.mbs.impl.services.da.hdmspi.devices.HomeDeviceSpiImpl;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.MulticastHandlerData;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;

import java.util.ArrayList;

/**
 * The <code>ADD_DEVICE</code> multicast command. It contains all necessary information to perform 
 * the multicast data for adding a device.
 */
public class AddDeviceMulticastCommand extends AbstractMulticastCommand {

	/**
	 * The group ID of the added device. 
	 */
	private String groupID;
	
	/**
	 * The added HomeDeviceSpiImpl instance.
	 */
	private HomeDeviceSpiImpl deviceSpiImpl;
	
	/**
	 * The list of all HDM group devices.
	 */
	private ArrayList<HomeDeviceSpiImpl> groupDeviceSpiImpls;
	
	/**
	 * The list of all HDM group devices that will not be filtered.
	 */
	private ArrayList<HomeDeviceSpi> groupDeviceSpis;

	/**
	 * Sets the information for the <code>ADD_DEVICE</code> multicast command.
	 * 
	 * @param groupID the group identifier
	 * @param deviceSpiImpl the added home device SPI implementation
	 * @param groupDeviceSpiImpls all HDM group devices
	 * @param groupDeviceSpis the group devices to avoid filtering
	 * @param adapterName the adapter name
	 * @param handlerData the reference to the multicast handler data
	 */
	public void init(String groupID, HomeDeviceSpiImpl deviceSpiImpl, 
			ArrayList<HomeDeviceSpiImpl> groupDeviceSpiImpls,  
			ArrayList<HomeDeviceSpi> groupDeviceSpis, 
			String adapterName, MulticastHandlerData handlerData) {
		// The base fields are set first, so a subclass init fully overwrites any state left from
		// an earlier use of the same instance.
		super.init(adapterName, handlerData);
		this.groupID = groupID;
		this.deviceSpiImpl = deviceSpiImpl;
		// The lists are kept by reference, not copied, so later changes by the caller are visible
		// through the getters.
		this.groupDeviceSpiImpls = groupDeviceSpiImpls;
		this.groupDeviceSpis = groupDeviceSpis;
	}
	
	/**
	 * Cleans resources.
	 */
	public void clear() {
		// The base clear runs first; every field set in init is nulled here too, so clear and init
		// must list the same fields.
		super.clear();
		this.groupID = null;
		this.deviceSpiImpl = null;
		this.groupDeviceSpiImpls = null;
		this.groupDeviceSpis = null;
	}
	
	/**
	 * Gets the group ID of the added device.
	 * 
	 * @return the group identifier
	 */
	public String getGroupID() {
		return this.groupID;
	}
	
	/**
	 * Gets the added HomeDeviceSpiImpl instance.
	 * 
	 * @return the added home device SPI implementation
	 */
	public HomeDeviceSpiImpl getHomeDeviceSpiImpl() {
		return this.deviceSpiImpl;
	}
	
	/**
	 * Gets the list of all HDM group devices.
	 * 
	 * @return all HDM group devices
	 */
	public ArrayList<HomeDeviceSpiImpl> getGroupDeviceSpiImpls() {
		return this.groupDeviceSpiImpls;
	}
	
	/**
	 * Gets the list of all HDM group devices that will not be filtered.
	 * 
	 * @return the group devices to avoid filtering
	 */
	public ArrayList<HomeDeviceSpi> getGroupDeviceSpis() {
		return this.groupDeviceSpis;
	}
	
	/**
	 * Gets the ADD_DEVICE multicast command type.
	 * 
	 * @return the <code>TYPE_ADD_DEVICE</code> command type
	 */
	public int getMulticastCommandType() {
		// This fixed code is what lets a handler tell this command apart from the others without
		// checking its class.
		return TYPE_ADD_DEVICE;
	}
}
