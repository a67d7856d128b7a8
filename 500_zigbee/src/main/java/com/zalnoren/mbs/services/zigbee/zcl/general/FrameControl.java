package com.zalnoren.mbs.services.zigbee.zcl.general;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * {@code FrameControl} specifies a structure that wraps information about general frame control. 
 * 
 */
@ConsumerType
public interface FrameControl {
	/**
	 * Returns <code>true</code> if the command is specific to a cluster or <code>false</code> if the command relates to the profile as a whole.
	 */
	boolean isClusterSpecificCommand();
	/**
	 * Returns <code>true</code> if this {@code ZigBeeFrame} is manufacturer specific. In this case the {@code ZigBeeFrame} must contain information for manufacturer code.
	 */
	boolean isManufacturerSpecific();
	/**
	 * Return <code>true</code> if the command is being sent from cluster server to cluster client.
	 */
	boolean isServerInitator();
	
	/**
	 *  Returns the boolean flag that eliminates the generation of profile level commands responses.
	 */
	boolean disableDefaultResponse();
	
	/**
	 * Returns frame control information represented as int value.  
	 */
	int getFrameControlByte(); 

}
