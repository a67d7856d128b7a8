package com.zalnoren.mbs.impl.services.da.hdmspi.multicast.tasks;

import com.zalnoren.mbs.impl.services.da.hdmspi.devices.HomeDeviceSpiImpl;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.AsyncMethodInvoke;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.MulticastHandlerData;

import java.util.ArrayList;

/**
 * The abstract class for multicasting group operations <code>SET_DCO_PROPERTY</code> and 
 * <code>INVOKE_DCO_OPERATION</code>. It contains all necessary information to perform 
 * the multicast data for DCO property/operation.
 */
public abstract class GroupOperationMulticastCommand extends AbstractMulticastCommand {
	
	/**
	 * The group ID of the node on which the command will be invoked.
     */
    private String groupID;
    
    /**
     * The device class list.
     */
    private String deviceClass;
    
    /**
     * Indicates whether child zones will be included (<code>true</code>) or not. 
     */
    private boolean includeChildZones;
    
    /**
     * The list of devices in the current group.
     */
    private ArrayList<HomeDeviceSpiImpl> accessibleDeviceSpiImpls;
    
    /**
     * The list of group devices that are not accessible for current el-type.
     */
    private ArrayList<HomeDeviceSpiImpl> nonAccessibleDeviceSpiImpls;
    
    /**
     * The list of accessible devices for all el-types.
     */
    private ArrayList<HomeDeviceSpiImpl> commonDeviceSpiImpls;

    /**
     * The list of working threads.
     * 
     * @see AsyncMethodInvoke
     */
    private ArrayList<AsyncMethodInvoke> asyncThreads;
    
    /**
     * Indicates whether the command is still waiting to be executed. 
     */
    private boolean isNotExecuted;

    /**
     * Creates an instance of this command.
     */
    protected GroupOperationMulticastCommand() { }
    
    /**
     * Sets the information for a group operation multicast command.
     * 
     * @param groupID the group identifier
     * @param deviceClass the device class list
     * @param includeChildZones <code>true</code> to include the child zones of the current group;
     * 		otherwise <code>false</code>
     * @param accessibleDeviceSpiImpls the list of devices in the current group
     * @param nonAccessibleDeviceSpiImpls the list of group devices that are not accessible
     * @param commonDeviceSpiImpls the list of accessible devices for all el-types 
     * @param adapterName the adapter name
     * @param handlerData the reference to the multicast handler data
     */
    public void init(String groupID, String deviceClass, boolean includeChildZones,
    		ArrayList<HomeDeviceSpiImpl> accessibleDeviceSpiImpls,
    		ArrayList<HomeDeviceSpiImpl> nonAccessibleDeviceSpiImpls,
		ArrayList<HomeDeviceSpiImpl> commonDeviceSpiImpls, String adapterName, 
		MulticastHandlerData handlerData) {
    	// This resets the executed flag to true, which makes waitExecute block again on a reused
    	// instance.
    	super.init(adapterName, handlerData);
        this.groupID = groupID; 
        this.deviceClass = deviceClass;
        this.includeChildZones = includeChildZones;
        this.accessibleDeviceSpiImpls = accessibleDeviceSpiImpls;
        this.nonAccessibleDeviceSpiImpls = nonAccessibleDeviceSpiImpls;
        this.commonDeviceSpiImpls = commonDeviceSpiImpls;
        // The flag is set on every init so that a command taken from a pool never looks as if it
        // had already run.
        this.isNotExecuted = true;
    }
    
	/**
	 * Clean resources.
	 */
    public void clear() {
    	super.clear();
        this.groupID = null;
        this.deviceClass = null;
        this.accessibleDeviceSpiImpls = null;
        this.nonAccessibleDeviceSpiImpls = null;
        this.commonDeviceSpiImpls = null;
        // The thread list is emptied, not dropped, so the same list is reused on the next use of
        // the instance.
        if (this.asyncThreads != null) {
        	// includeChildZones and isNotExecuted are not reset here; init sets both again.
        	this.asyncThreads.clear();
        }
    }
    
    /**
     * Gets the group identifier.
     * 
     * @return the group ID of the node
     */
    public String getGroupID() {
    	return this.groupID;
    }
    
    /**
     * Gets the list of devices in the current group.
     * 
     * @return the accessible devices
     */
    public ArrayList<HomeDeviceSpiImpl> getAccessibleDeviceSpiImpls() {
    	return this.accessibleDeviceSpiImpls;
    }
    
    /**
     * Gets the list of group devices that are not accessible for current el-type.
     * 
     * @return the non-accessible devices
     */
    public ArrayList<HomeDeviceSpiImpl> getNonAccessibleDeviceSpiImpls() {
    	return this.nonAccessibleDeviceSpiImpls;
    }
    
    /**
     * Gets the device class list.
     * 
     * @return the device class
     */
    public String getDeviceClass() {
    	return this.deviceClass;
    }
    
    /**
     * Gets whether child zones will be included.
     * 
     * @return <code>true</code> if child zones will be included otherwise <code>false</code>
     */
    public boolean isIncludeChildZones() {
    	return this.includeChildZones;
    }
    
    /**
     * Gets the list of accessible devices for all el-types.
     * 
     * @return the common devices for el-type
     */
    public ArrayList<HomeDeviceSpiImpl> getCommonDeviceSpiImpls() {
    	return this.commonDeviceSpiImpls;
    }
    
    /**
     * Adds working threads.
     * 
     * @param asyncThreads the AsyncMethodInvoke list.
     */
    public void addAsyncThreads(ArrayList<AsyncMethodInvoke> asyncThreads) {
    	// An empty input leaves the field unchanged, so getAsyncThreads may still return null when
    	// no threads were ever added.
    	if (asyncThreads.isEmpty()) {
    		return;
    	}
    	
    	if (this.asyncThreads == null) {
        	// The list is created lazily and sized to the first batch; later batches are appended
        	// to it.
        	this.asyncThreads = new ArrayList<AsyncMethodInvoke>(asyncThreads.size());
        }
        
        this.asyncThreads.addAll(asyncThreads);
    }
    
    /**
     * Gets the working threads added to this command. 
     * 
     * @return the working threads
     * 
     * @see AsyncMethodInvoke
     */
    public ArrayList<AsyncMethodInvoke> getAsyncThreads() {
    	// This can return null if no threads were added since the instance was created.
    	return this.asyncThreads;
    }
    
    /**
     * Releases this command into the pool it was created with.
	 * All subclasses of this class should perform that operation.
     */
    public abstract void release();
    
    /**
     * Waits until the command is executed.
     */
    public synchronized void waitExecute() {
    	// Waiting runs in a loop so a wakeup is checked against the flag, and an interrupt does
    	// not end the wait early.
    	while (this.isNotExecuted) {
    		try {
    			// An interrupt is swallowed and the loop waits again, so a waiting thread only
    			// leaves once setExecuted has run.
    			wait();
    		} catch (InterruptedException e) { }
    	}	
    }
    
    /**
     * Notifies the waiting thread that the command is executed.
     */
    public synchronized void setExecuted() {
    	// The flag is changed while holding the monitor, so a thread in waitExecute sees the
    	// change when it wakes.
    	this.isNotExecuted = false;
    	// notify wakes only one waiting thread; if several threads wait on the same command, the
    	// others stay blocked.
    	notify();
    }
}
