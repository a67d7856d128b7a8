package com.zalnoren.mbs.impl.services.da.hdmspi.multicast.tasks;

import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.MulticastHandlerData;

/**
 * The <code>REMOVE_GROUP</code> multicast command. It contains all necessary information to perform  
 * the multicast data for removing a group.
 */
public class RemoveGroupMulticastCommand extends AbstractMulticastCommand {
	
	/**
	 * This is the group ID of the removed group.
	 */
	private String groupID;

	/**
	 * Sets the information for the <code>REMOVE_GROUP</code> multicast command.
	 * 
	 * @param groupID the group identifier
	 * @param adapterName the adapter name
	 * @param handlerData the reference to the multicast handler data
	 */
	public void init(String groupID, String adapterName, MulticastHandlerData handlerData) {
		// Only the group ID is added on top of the base fields.
		super.init(adapterName, handlerData);
		this.groupID = groupID;
	}
	
	/**
	 * Clean resources.
	 */
	public void clear() {
		// The base clear runs first, then the group ID is reset, so a cleared instance holds no
		// references.
		super.clear();
		this.groupID = null;
	}
	
	/**
	 * Gets the group identifier of the removed group.
	 * 
	 * @return the group ID of the group
	 */
	public String getGroupID() {
		return this.groupID;
	}

	/**
	 * Gets the REMOVE_GROUP multicast command type.
	 * 
	 * @return the <code>TYPE_REMOVE_GROUP</code> command type
	 */
	public int getMulticastCommandType() {
		return TYPE_REMOVE_GROUP;
	}
}
