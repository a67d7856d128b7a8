package com.zalnoren.mbs.impl.services.da.hdmspi.multicast.tasks;

import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.MulticastHandlerData;

/**
 * Abstract class that presents the multicast commands.
 */
public abstract class AbstractMulticastCommand {

	protected String adapterName;
	protected MulticastHandlerData handlerData;
	
	/**
	 * Each subclass returns exactly one of these codes from getMulticastCommandType, so a new
	 * command needs a new distinct value here.
	 */
	public static final int TYPE_ADD_DEVICE = 1;
	public static final int TYPE_REMOVE_DEVICE = 2;
	public static final int TYPE_ADD_GROUP = 3;
	public static final int TYPE_REMOVE_GROUP = 4;
	public static final int TYPE_SET_GROUPS = 5;
	public static final int TYPE_INVOKE_DCO_OPERATION = 6;
	public static final int TYPE_SET_DCO_PROPERTY = 7;
	
	/**
	 * Sets the abstract multicast command info.
	 * 
	 * @param adapterName the adapter name
	 * @param handlerData the multicast handler data instance
	 */
	public void init(String adapterName, MulticastHandlerData handlerData) {
		// Both fields are stored as given, with no null check; subclasses call this first and then
		// set their own fields.
		this.adapterName = adapterName;
		this.handlerData = handlerData;
	}
	
	/**
	 * Clean resources.
	 */
	public void clear() {
		// Nulling the references lets a reused command instance hold nothing from its previous use
		// until it is initialized again.
		this.adapterName = null;
		this.handlerData = null;
	}
	
	/**
	 * Returns the multicast handler data instance.
	 * 
	 * @return the multicast handler data instance
	 */
	public MulticastHandlerData getMulticastHandlerData() {
		return this.handlerData;
	}
	
	/**
	 * Gets the adapter name.
	 * 
	 * @return the adapter name
	 */
	public String getAdapterName() {
		return this.adapterName;
	}
	
	/**
	 * Gets the type of the multicast command.
	 * 
	 * @return one of the available command types
	 */
	public abstract int getMulticastCommandType();
}
