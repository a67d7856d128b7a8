package com.zalnoren.mbs.services.zwave.commandclasses;

import com.zalnoren.mbs.services.zwave.ZWaveController;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;

import org.osgi.annotation.versioning.ProviderType;

/**
 * An interface which is implemented by all command classes,
 * it is used to retrieve common information from either a endpoint object
 * or a device object
 */
@ProviderType
public interface ZWaveCommandClass {
	
    /**
     * Marks a cached value that has not been filled yet.
     */
    public static final int CACHE_EMPTY        = -1;
    
    /**
     * Field lengths in bytes: 1, 2 or 4.
     */
    public static final int LEN_1		= 1;
    
    public static final int LEN_2		= 2;
    
    public static final int LEN_4		= 4;
    
	/**
	 * Returns the device instance - either the node ID when requesting a device object
	 * or current endpoint ID when requesting an endpoint object
	 * 
	 * @return The device instance
	 */
	int getInstance ();

    /**
     * This method returns the controller object to which this endpoint belongs.
     * 
     * @return controller object
     */
    ZWaveController getController ();

    /**
     * This method returns the device object to which this endpoint belongs.
     * 
     * @return device object
     */
    ZWaveDevice getDevice ();
    
    
    /**
     * Returns the current node information that this endpoint represents. 
     * In case no node information was acquired this method returns null.
     *  
     * @return The node info
     */
    String getNodeInfo ();
    
    /**
     * Returns the command class that is represented by this command class
     * 
     * @return The command class id
     */
    int getCommandClass ();
    
    /**
     * Returns whether a node is secure or not
     * 
     * @return true is secure
     */
    boolean isSecure ();
}
