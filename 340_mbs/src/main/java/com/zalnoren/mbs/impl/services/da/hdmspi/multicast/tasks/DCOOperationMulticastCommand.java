package com.zalnoren.mbs.impl.services.da.hdmspi.multicast.tasks;

import com.zalnoren.mbs.impl.services.da.hdmspi.devices.HomeDeviceSpiImpl;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.MulticastHandlerData;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.pools.DCOOperationMulticastCommandPool;

import java.util.ArrayList;

/**
 * The <code>INVOKE_DCO_OPERATION</code> multicast command. It contains all necessary information 
 * to perform the multicast data for a given DCO operation.
 */
public class DCOOperationMulticastCommand extends GroupOperationMulticastCommand {

	/**
	 * The DCOOperationMulticastCommand pool instance. 
	 */	
	private DCOOperationMulticastCommandPool pool;
    
    /**
     * The name of the operation that should be invoked.
     */
    private String operationName;
    
    /**
     * The array of operation arguments.
     */
    private Object[] arguments;

    /**
     * Sets the pool into which the DCO operation command will be released.
     * 
     * @param pool the DCOOperationMulticastCommand pool. 
     */
    public DCOOperationMulticastCommand(DCOOperationMulticastCommandPool pool) {
    	// The pool is fixed at construction and survives clear, so release always returns the
    	// instance to the pool that made it.
    	this.pool = pool;
    }
    
    /**
     * Sets the information for the <code>INVOKE_DCO_OPERATION</code> multicast command.
     * 
     * @param groupID the group identifier
     * @param deviceClass the device class list
     * @param operationName the name of the operation that should be invoked
     * @param arguments the array of operation arguments
     * @param includeChildZones <code>true</code> to include the child zones of the current group;
     * 		otherwise <code>false</code>
     * @param accessibleDeviceSpiImpls the list of devices in the current group
     * @param nonAccessibleDeviceSpiImpls the list of group devices that are not accessible
     * @param commonDeviceSpiImpls the list of accessible devices for all el-types
     * @param adapterName the adapter name
     * @param handlerData the reference to the multicast handler data
     */
    public void init(String groupID, String deviceClass, String operationName, 
    		Object[] arguments, boolean includeChildZones, 
    		ArrayList<HomeDeviceSpiImpl> accessibleDeviceSpiImpls,
    		ArrayList<HomeDeviceSpiImpl> nonAccessibleDeviceSpiImpls,
    		ArrayList<HomeDeviceSpiImpl> commonDeviceSpiImpls, String adapterName, 
    		MulticastHandlerData handlerData) {
    	// The shared group fields are set first, which also marks the command as not yet executed.
    	super.init(groupID, deviceClass, includeChildZones, accessibleDeviceSpiImpls, 
    			nonAccessibleDeviceSpiImpls, commonDeviceSpiImpls, adapterName, handlerData);
    	this.operationName = operationName;
    	// The arguments array is kept by reference, so the caller must not change it before the
    	// command has run.
    	this.arguments = arguments;
    }
    
    /**
     * Clean resources.
     */
    public void clear() {
    	// Only the operation fields are reset here; the group fields and the thread list are
    	// handled by the superclass.
    	super.clear();
    	this.operationName = null;
    	this.arguments = null;
    }
    
    /**
     * Gets the name of the operation that should be invoked.
     * 
     * @return the operation name
     */
    public String getOperationName() {
    	return this.operationName;
    }
    
    /**
     * Gets the array of operation arguments.
     * 
     * @return the operation arguments 
     */
    public Object[] getOperationArguments() {
    	return this.arguments;
    }
	
    /**
     * Gets the INVOKE_DCO_OPERATION multicast command type.
     * 
     * @return the <code>TYPE_INVOKE_DCO_OPERATION</code> command type
     */
	public int getMulticastCommandType() {
		return TYPE_INVOKE_DCO_OPERATION;
	}

	/**
	 * Releases this command into the pool it was created with.
	 */
	public void release() {
		// The command should be cleared and not used again after release, since the pool may hand
		// the same instance out again.
		this.pool.release(this);
	}

}
