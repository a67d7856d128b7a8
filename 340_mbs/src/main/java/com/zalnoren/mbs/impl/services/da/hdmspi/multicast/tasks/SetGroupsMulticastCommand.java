package com.zalnoren.mbs.impl.services.da.hdmspi.multicast.tasks;

import com.zalnoren.mbs.impl.services.da.hdmspi.devices.HomeDeviceSpiImpl;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.MulticastHandlerData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The <code>SET_GROUPS</code> multicast command. It contains 
 * all necessary information to perform the multicast data for setting groups.
 */
public class SetGroupsMulticastCommand extends AbstractMulticastCommand {

	/**
	 * The map of group IDs with their SPI impls.
	 */
	private HashMap<String, ArrayList<HomeDeviceSpiImpl>> groups;
	
	/**
	 * Sets the information for the <code>SET_GROUPS</code> multicast command.
	 * 
	 * @param groups a map containing the group IDs as keys and the device SPI implementations in
	 * 		each group as values. 
	 * @param adapterName the adapter name
	 * @param handlerData the reference to the multicast handler data
	 */
	public void init(HashMap<String, ArrayList<HomeDeviceSpiImpl>> groups, 
			String adapterName, MulticastHandlerData handlerData) {
		super.init(adapterName, handlerData);
		// The map is kept by reference, not copied, so the caller must not change it while the
		// command is pending.
		this.groups = groups;
	}
	
	/**
	 * Clean resources.
	 */
	public void clear() {
		super.clear();
		// Nulling the map drops the reference to all group lists it held.
		this.groups = null;
	}

	/**
	 * Gets the map of group IDs with their SPI impls.
	 * 
	 * @return the map of groups
	 */
	public HashMap<String, ArrayList<HomeDeviceSpiImpl>> getGroups() {
		return this.groups;
	}
	
	/**
	 * Gets the SET_GROUPS multicast command type.
	 * 
	 * @return the <code>TYPE_SET_GROUPS</code> command type
	 */
	public int getMulticastCommandType() {
		return TYPE_SET_GROUPS;
	}

}
