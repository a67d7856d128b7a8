package com.zalnoren.mbs.services.hdm.deviceclasses;

import com.zalnoren.mbs.services.hdm.Actuator;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;

/**
 * This class represents an Identifier device, it is used to identify (by blinking of a LED, ringing/voice, etc.) the physical end device.
 */
@Deprecated
public interface Identifier extends Actuator {
	
	
	/**
	 * Identifies the current device for some period of time, i.e. by blinking of LED, ringing, vibrating, etc. 
	 * Advanced implementations MUST throw a {@link HomeDeviceException} if this method is not supported.
	 * 
	 * <p>Basic implementations SHOULD publish this method as a Device operation through the Device XML description. It MUST return {@link 
	 * com.zalnoren.mbs.services.hdm.DeviceOperation#NOT_SUPPORTED NOT_SUPPORTED} from the {@link com.zalnoren.mbs.services.hdm.DeviceOperation#execute() DeviceOperation.execute()} method of the {@link 
	 * com.zalnoren.mbs.services.hdm.DeviceOperation DeviceOperation} object that will be used to execute the operation.
	 */
	public static final String OPERATION_IDENTIFY = "identify";
	
	/**
	 * Identifies the current device for some period of time, e.g. by blinking of LED, ringing, vibrating, etc.
	 * 
	 * @throws HomeDeviceException if the device was not able to perform the requested action.
	 */
	public void identify() throws HomeDeviceException;
}
