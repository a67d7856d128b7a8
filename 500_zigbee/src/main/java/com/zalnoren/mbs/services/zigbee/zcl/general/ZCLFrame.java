package com.zalnoren.mbs.services.zigbee.zcl.general;

import com.zalnoren.mbs.services.zigbee.Frame;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * The {@code ZCLFrame} interface is a representation of zcl frame. Its methods provide
 * access to the functional and informational units that are carried by the frame.
 *
 */
@ConsumerType
public interface ZCLFrame extends Frame {
	
	/**
	 * Server-to-client cluster-specific frame control: 0x08 | 0x01 = 0x09.
	 */
	int CLUSTER_SPECIFIC_FRAME_CONTROL_SERVER = 0 | FrameControlImpl.DIRECTION_MASK | FrameControlImpl.CLUSTER_SPECIFIC_MASK;
	/**
	 * Server-to-client profile-wide (general) command frame control, 0x08.
	 */
	int GENERAL_COMMANDS_FRAME_CONTROL_SERVER = 0 | FrameControlImpl.DIRECTION_MASK;
	int CLUSTER_SPECIFIC_FRAME_CONTROL = 1;
	int GENERAL_COMMANDS_FRAME_CONTROL = 0;
	
	/**
	 * Returns the ZCL frame control.
	 */
	int getFrameControl();
	
	/**
	 * Returns the manufacturer code. The returned value will be -1 if not present.
	 */
	int getManufacturerCode();
	
	/**
	 * Returns the command identifier.
	 */
	int getCommandIdentifier();
	
	/**
	 * Returns an array with the payload of the ZCL frame. <code>null</code> if not present.
	 */
	byte[] getZCLPayload();
}
