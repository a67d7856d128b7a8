package com.zalnoren.mbs.impl.services.da.hdmspi.multicast.tasks;

import com.zalnoren.mbs.impl.services.da.hdmspi.devices.HomeDeviceSpiImpl;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.MulticastHandlerData;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;

import java.util.ArrayList;

/**
 * The <code>ADD_GROUP</code> multicast command. It contains all necessary information to perform 
 * the multicast data for adding a group.
 */
public class AddGroupMulticastCommand extends AbstractMulticastCommand {

	/**
	 * The group ID of the added group. 
	 */
	private String groupID;
	
	/**
	 * The list of all HDM group devices. 
	 */
	private ArrayList<HomeDeviceSpiImpl> deviceSpiImpls;
	
	/**
	 * The list of all HDM group devices that will not be filtered.
	 */
	private ArrayList<HomeDeviceSpi> deviceSpis;
	
	/**
	 * Sets the information for the <code>ADD_GROUP</code> multicast command.
	 * 
	 * @param groupID the group identifier
	 * @param deviceSpiImpls all HDM group devices 
	 * @param deviceSpis the group devices to avoid filtering 
	 * @param adapterName the adapter name
	 * @param handlerData the reference to the multicast handler data
	 */
	public void init(String groupID, ArrayList<HomeDeviceSpiImpl> deviceSpiImpls,
			ArrayList<HomeDeviceSpi> deviceSpis, String adapterName, 
			MulticastHandlerData handlerData) {
		// The base fields are set first; the two lists are kept by reference, so the caller must
		// not change them while the command is in use.
		super.init(adapterName, handlerData);
		this.groupID = groupID;
		this.deviceSpiImpls = deviceSpiImpls;
		this.deviceSpis = deviceSpis;
	}
	
	/**
	 * Clean resources.
	 */
	public void clear() {
		// Every field assigned in init is reset here, so the instance carries nothing over if it
		// is reused.
		super.clear();
		this.groupID = null;
		this.deviceSpiImpls = null;
		this.deviceSpis = null;
	}
	
	/**
	 * Gets the group ID of the added group.
	 * 
	 * @return the group identifier
	 */
	public String getGroupID() {
		return this.groupID;
	}
	
	/**
	 * Gets the list of all HDM group devices.
	 * 
	 * @return all HDM group devices
	 */
	public ArrayList<HomeDeviceSpiImpl> getGroupDeviceSpiImpls() {
		return this.deviceSpiImpls;
	}
	
	/**
	 * Gets the list of all HDM group devices that will not be filtered.
	 * 
	 * @return the group devices to avoid filtering
	 */
	public ArrayList<HomeDeviceSpi> getGroupDeviceSpis() {
		return deviceSpis;
	}
	
	/**
	 * Gets the ADD_GROUP multicast command type.
	 * 
	 * @return the <code>TYPE_ADD_GROUP</code> command type
	 */
	public int getMulticastCommandType() {
		// This fixed code identifies the command type to the handler.
		return TYPE_ADD_GROUP;
	}
}
