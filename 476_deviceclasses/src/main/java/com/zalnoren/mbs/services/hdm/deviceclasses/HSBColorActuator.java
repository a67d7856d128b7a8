package com.zalnoren.mbs.services.hdm.deviceclasses;

import com.zalnoren.mbs.services.hdm.Actuator;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;

/**
 * The abstract HSB Color Actuator Device class, it is the base class for all the Device classes that represent colored light sources.
 */
@Deprecated
public interface HSBColorActuator extends Actuator {

	
	/**
	 * <p>Device property that represents the current color. The property value is of type {@link HSB}.
	 * 
	 * <p>Implementations MUST publish this property as a Device property through the Device XML description.
	 * 
	 * <p>Basic implementation MUST have read access to this property.
	 * Advanced implementations MAY also support writing the property by accepting a color type object to the {@link #setHsb(HSB)} method.
	 */
	public static final String PROPERTY_HSB = "hsb";
	
	
	/**
	 * Returns the current HSB color value of the device, i.e. the property value.<br> 
	 * It MUST read the device state from the real device instead of the device driver data model.
	 * 
	 * @return the current color value in HSB format including hue, saturation and brightness values.
	 * @throws HomeDeviceException if the color cannot be read.
	 */
	public HSB getHsb() throws HomeDeviceException;
	
	
	/**
	 * <p>Changes the color of the colored light source.
	 * Advanced implementations MUST throw a {@link HomeDeviceException} if this method is not supported.
	 * 
	 * <p>Basic implementations SHOULD publish this method as a Device operation through the Device XML description. It MUST return {@link 
	 * com.zalnoren.mbs.services.hdm.DeviceOperation#NOT_SUPPORTED NOT_SUPPORTED} from the {@link com.zalnoren.mbs.services.hdm.DeviceOperation#execute() DeviceOperation.execute()} method of the {@link 
	 * com.zalnoren.mbs.services.hdm.DeviceOperation DeviceOperation} object that will be used to execute the operation.
	 * 
	 * @param hsbColor the new color value to be set in HSB format including HUE, saturation and brightness values.
	 * @throws HomeDeviceException if the device was not able to perform the requested action.
	 */
	public void setHsb(HSB hsbColor) throws HomeDeviceException;
	
}
