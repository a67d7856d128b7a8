package com.zalnoren.mbs.services.hdm.deviceclasses;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;

/**
 * This is a Home Device class that represents a colored light source with transition of colors.
 */
@Deprecated
public interface HSBColorTransition extends HSBColorActuator {
	
	/**
	 * <p>Device property that represents the current transition. The property value is of type {@link HSBTransition}.
	 * 
	 * <p>Implementations MUST publish this property as a Device property through the Device XML description.
	 * 
	 * <p>Basic implementation MUST have read access to this property.
	 * Advanced implementations MAY also support writing the property.
	 */
	public static final String PROPERTY_TRANSITION = "transition";
	
	
	/**
	 * <p>Operation that allows to change the current color of the actuator device.
	 * Advanced implementations MUST throw a {@link HomeDeviceException} if this method is not supported.
	 * 
	 * <p>Basic implementations SHOULD publish this method as a Device operation through the Device XML description. It MUST return {@link 
	 * com.zalnoren.mbs.services.hdm.DeviceOperation#NOT_SUPPORTED NOT_SUPPORTED} from the {@link com.zalnoren.mbs.services.hdm.DeviceOperation#execute() DeviceOperation.execute()} method of the {@link 
	 * com.zalnoren.mbs.services.hdm.DeviceOperation DeviceOperation} object that will be used to execute the operation.
	 */
	public static final String OPERATION_CHANGE_HSB = "changeHsb";
	
	
	/**
	 * <p>An operation that allows to cancel the current color transition operation.
	 * <p>If there is no current color transition operation, the method will have no effect.
	 * 
	 * <p>Implementations MUST publish this method as a Device operation through the Device XML description.
	 */	
	public static final String OPERATION_CANCEL = "cancel";
	
	
	/**
	 * Returns the current color transition that is set to the specified actuator.
	 * Advanced implementations MUST throw a {@link HomeDeviceException} if this method is not supported.
	 * @return an instance of {@link HSBTransition} with all the transition parameters.
	 * 
	 * @throws HomeDeviceException if the device was not able to perform the requested action.
	 */
	public HSBTransition getTransition() throws HomeDeviceException;
	
	
	/**
	 * <p>The implementation SHOULD change gradually the light color from the current color to the specified one within the provided transition time.
	 * Advanced implementations MUST throw a {@link HomeDeviceException} if this method is not supported.
	 * 
	 * <p>Basic implementations SHOULD publish this method as a Device operation through the Device XML description. It MUST return {@link 
	 * com.zalnoren.mbs.services.hdm.DeviceOperation#NOT_SUPPORTED NOT_SUPPORTED} from the {@link com.zalnoren.mbs.services.hdm.DeviceOperation#execute() DeviceOperation.execute()} method of the {@link 
	 * com.zalnoren.mbs.services.hdm.DeviceOperation DeviceOperation} object that will be used to execute the operation.
	 * </p>
	 * 
	 * @param targetHsb the new target color in HSB format.
	 * @param transitionTime the time span during which the color of the light SHOULD change gradually from the current color to the specified target color. 
	 * 		The time is measured in milliseconds.
	 * @throws HomeDeviceException if the device was not able to perform the requested action.
	 */
	public void changeHsb(HSB targetHsb, long transitionTime) throws HomeDeviceException;
	
	
	/**
	 * <p>Cancels any ongoing transition of color.
	 * If there is no active color transition the result of the method is not defined, but the method invocation SHOULD NOT throw an exception.
	 * Advanced implementations MUST throw a {@link HomeDeviceException} if this method is not supported.
	 * 
	 * <p>Basic implementations SHOULD publish this method as a Device operation through the Device XML description. It MUST return {@link 
	 * com.zalnoren.mbs.services.hdm.DeviceOperation#NOT_SUPPORTED NOT_SUPPORTED} from the {@link com.zalnoren.mbs.services.hdm.DeviceOperation#execute() DeviceOperation.execute()} method of the {@link 
	 * com.zalnoren.mbs.services.hdm.DeviceOperation DeviceOperation} object that will be used to execute the operation.
	 * </p>
	 * 
	 * @throws HomeDeviceException if the device was not able to perform the requested action.
	 * 
	 * @see HSBTransition#STATUS_CANCELED
	 */
	public void cancel() throws HomeDeviceException;
}
