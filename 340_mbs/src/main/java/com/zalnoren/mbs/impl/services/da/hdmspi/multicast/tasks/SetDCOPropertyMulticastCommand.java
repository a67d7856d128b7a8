package com.zalnoren.mbs.impl.services.da.hdmspi.multicast.tasks;

import com.zalnoren.mbs.impl.services.da.hdmspi.devices.HomeDeviceSpiImpl;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.MulticastHandlerData;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.pools.SetPropertyMulticastCommandPool;

import java.util.ArrayList;

/**
 * The <code>SET_DCO_PROPERTY</code> multicast command. It contains all necessary information 
 * to perform the multicast data for changing DCO property.
 */
public class SetDCOPropertyMulticastCommand extends GroupOperationMulticastCommand {
	
	/**
	 * The SetDCOPropertyMulticastCommand pool instance. 
	 */	
	private SetPropertyMulticastCommandPool pool;

    /**
     * The name of the property that will be set.
     */
    private String propertyName;
    
    /**
     * The value of the property that will be set.
     */
    private Object propertyValue;

    /**
     * Sets the pool into which the set property command will be released.
     * 
     * @param pool the SetPropertyMulticastCommand pool 
     */
    public SetDCOPropertyMulticastCommand(SetPropertyMulticastCommandPool pool) {
    	// The pool is fixed at construction and is kept through clear, so release always goes back
    	// to the same pool.
    	this.pool = pool;
    }
    
    /**
     * Sets the information for the <code>SET_DCO_PROPERTY</code> multicast command.
     * 
     * @param groupID the group identifier
     * @param deviceClass the device class list
     * @param propertyName the name of the property that will be set
     * @param propertyValue the value of the property that will be set
     * @param includeChildZones <code>true</code> to include the child zones of the current group;
     * 		otherwise <code>false</code>
     * @param accessibleDeviceSpiImpls the list of devices in the current group
     * @param nonAccessibleDeviceSpiImpls the list of group devices that are not accessible
     * @param commonDeviceSpiImpls the list of accessible devices for all el-types
     * @param adapterName the adapter name
     * @param handlerData the reference to the multicast handler data
     */
    public void init(String groupID, String deviceClass, String propertyName,
			Object propertyValue, boolean includeChildZones,
			ArrayList<HomeDeviceSpiImpl> accessibleDeviceSpiImpls,
			ArrayList<HomeDeviceSpiImpl> nonAccessibleDeviceSpiImpls,
			ArrayList<HomeDeviceSpiImpl> commonDeviceSpiImpls, String adapterName, 
			MulticastHandlerData handlerData) {
    	// The shared group fields are set first, which also marks the command as not yet executed.
    	super.init(groupID, deviceClass, includeChildZones, accessibleDeviceSpiImpls,
    			nonAccessibleDeviceSpiImpls, commonDeviceSpiImpls, adapterName, handlerData);
    	this.propertyName = propertyName;
    	// The value is kept by reference, so a mutable value changed by the caller before the
    	// command runs changes what gets set.
    	this.propertyValue = propertyValue;
	}

    /**
     * Clean resources.
     */
    public void clear() {
    	// Only the property fields are reset here; the superclass resets the group fields and
    	// empties the thread list.
    	super.clear();
    	this.propertyName = null;
    	this.propertyValue = null;
    }
    
    /**
     * Gets the name of the property that will be set.
     * 
     * @return the property's name
     */
	public String getPropertyName() {
		return this.propertyName;
	}
	
	/**
	 * Gets the value of the property that will be set.
	 * 
	 * @return the property's value
	 */
	public Object getPropertyValue() {
		return this.propertyValue;
	}
	
	/**
     * Gets the SET_DCO_PROPERTY multicast command type.
     * 
     * @return the <code>TYPE_SET_DCO_PROPERTY</code> command type
     */
	public int getMulticastCommandType() {
		return TYPE_SET_DCO_PROPERTY;
	}

	/**
	 * Releases this command into the pool it was created with.
	 */
	public void release() {
		// After release, the instance may be handed out again, so callers must not keep using it.
		this.pool.release(this);
	}
}
