package com.zalnoren.mbs.services.hdm.deviceclasses;

import com.zalnoren.mbs.services.hdm.Actuator;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;

/**
 * <p>This device class represents all logical sensors of a physical key, such as the ability to detect a single key press. In addition it allows learning mode to be set and responds to learn mode key press events.
 */
@Deprecated
public interface Key extends Actuator {
	
	/**
	 * <p>Init value for the key in order to receive key press events.
	 */
	public static final int MODE_NORMAL = 0;
	
	/**
	 * <p>Init value for the key in order to receive learn mode key press events.
	 */
	public static final int MODE_LEARNING = 1;
	
	/**
	 * <p>Device property that represents the current key mode. The property value is of type <code>int</code> and possible values are as follows: 
	 * <ul>
	 * <li>{@link #MODE_NORMAL}</li>
	 * <li>{@link #MODE_LEARNING}</li>
	 * </ul>
	 * 
	 * <p>Implementations MUST publish this property as a Device property through the Device XML description.
	 * <p>Basic implementation MUST have read access to this property.
	 * Advanced implementations MAY also support writing the property by accepting an initialization value to the {@link #setMode(int)} method.
	 */
	public static final String PROPERTY_MODE = "mode";
	
	/**
	 * <p>Device event property that is raised when the key has been pressed. 
	 * 
	 * <p>This event MUST be supported only if the {@link #setMode(int)} method has been invoked with MODE_LEARNING value and a <code>pressShort()</code>, <code>pressLong()</code>, <code>press()</code>, <code>release()</code> method has been pressed after this.
	 */
	public static final String PROPERTY_EVENT_PRESSED = "event.pressed";
	
	/**
	 * <p>Device event property that is raised when the key has been shortly pressed. 
	 * 
	 * <p>This event MUST be supported only if the {@link #setMode(int)} method has been invoked with MODE_LEARNING value and a <code>pressShort()</code>, <code>pressLong()</code>, <code>press()</code>, <code>release()</code> method has been pressed after this.
	 */
	public static final String PROPERTY_EVENT_PRESSED_SHORT = "event.pressed.short";
	
	/**
	 * <p>Device event property that is raised when the key has been pressed for certain length of time. 
	 * 
	 * <p>This event MUST be supported only if the {@link #setMode(int)} method has been invoked with MODE_LEARNING value and a <code>pressShort()</code>, <code>pressLong()</code>, <code>press()</code>, <code>release()</code> method has been pressed after this.
	 */
	public static final String PROPERTY_EVENT_PRESSED_LONG = "event.pressed.long";
	
	/**
	 * <p>Device event property that is raised when the key has been released. 
	 * 
	 * <p>This event MUST be supported only if the {@link #setMode(int)} method has been invoked with MODE_LEARNING value and a <code>pressShort()</code>, <code>pressLong()</code>, <code>press()</code>, <code>release()</code> method has been pressed after this.
	 */
	public static final String PROPERTY_EVENT_RELEASED = "event.released";
	
	/**
	 * <p>Operation that simulates a press of the key for certain length of time. The key should be set in a normal mode in order to respond to the press event. 
	 * 
	 * <p>Implementations MUST publish this method as a Device operation through the Device XML description.
	 */
	public static final String OPERATION_PRESS = "press";
	
	/**
	 * <p>Operation that simulates a release of the key. The key should be set in a normal mode in order to respond to the release event. 
	 * 
	 * <p>Implementations MUST publish this method as a Device operation through the Device XML description.
	 */
	public static final String OPERATION_RELEASE = "release";
	
	
	/**
	 * <p>Operation that simulates a short key press. The key should be set in a normal mode in order to respond to the release event.
	 * <p><code>pressShort()</code> is functionally equivalent to a {@link #press()} followed immediately by a {@link #release()}.
	 * 
	 * <p>Advanced implementations MUST throw a {@link HomeDeviceException} if this method is not supported.
	 * <p>Basic implementations SHOULD publish this method as a Device operation through the Device XML description. It MUST return {@link 
	 * com.zalnoren.mbs.services.hdm.DeviceOperation#NOT_SUPPORTED NOT_SUPPORTED} from the {@link com.zalnoren.mbs.services.hdm.DeviceOperation#execute() DeviceOperation.execute()} method of the {@link 
	 * com.zalnoren.mbs.services.hdm.DeviceOperation DeviceOperation} object that will be used to execute the operation.
	 */
	public static final String OPERATION_PRESS_SHORT = "pressShort";
	
	
	/**
	 * <p>Operation that simulates a long keypress. The key should be set in a normal mode in order to respond to the release event.
	 * <p><code>pressLong()</code> is functionally equivalent to a {@link #press()} followed later by a {@link #release()}.
	 * 
	 * <p>Advanced implementations MUST throw a {@link HomeDeviceException} if this method is not supported.
	 * <p>Basic implementations SHOULD publish this method as a Device operation through the Device XML description. It MUST return {@link 
	 * com.zalnoren.mbs.services.hdm.DeviceOperation#NOT_SUPPORTED NOT_SUPPORTED} from the {@link com.zalnoren.mbs.services.hdm.DeviceOperation#execute() DeviceOperation.execute()} method of the {@link 
	 * com.zalnoren.mbs.services.hdm.DeviceOperation DeviceOperation} object that will be used to execute the operation.
	 */
	public static final String OPERATION_PRESS_LONG = "pressLong";
	
	
	/**
	 * Returns the current mode of the key. The possible values are defined as static integers of this interface.
	 * 
	 * @return the current mode 
	 * @throws HomeDeviceException if the method is not supported.
	 * 
	 * @see #MODE_NORMAL
	 * @see #MODE_LEARNING
	 */
	public int getMode() throws HomeDeviceException;
	
	/**
	 * Sets the current mode of the key. The possible modes are defined as static integers of this interface.
	 * 
	 * @param mode The new key mode. 
	 * @throws HomeDeviceException if the method is not supported.
	 * 
	 * @see #MODE_NORMAL
	 * @see #MODE_LEARNING
	 */
	public void setMode(int mode) throws HomeDeviceException;
	
	
	/**
	 * Simulates a press of the key for certain length of time. The key should be set in a normal mode in order to respond to the press event.
	 * 
	 * @throws HomeDeviceException if the method is not supported.
	 */
	public void press() throws HomeDeviceException;
	
	
	/**
	 * Simulates a release of the key. The key should be set in a normal mode in order to respond to the release event.
	 * 
	 * @throws HomeDeviceException if the method is not supported.
	 */
	public void release() throws HomeDeviceException;
	
	/**
     * <p>Simulates a short keypress. The key should be set in a normal mode in order to respond to the release event.
     * <p>pressShort() is functionally equivalent to a press() followed immediately by a release().
     * @throws HomeDeviceException if the method is not supported.
     */
	public void pressShort() throws HomeDeviceException;
    
	 /**
     * <p>Simulates a long keypress. The key should be set in a normal mode in order to respond to the release event.
     * <p>pressLong() is functionally equivalent to a press() followed later by a release().
     * @throws HomeDeviceException if the method is not supported.
     */
	public void pressLong() throws HomeDeviceException;
}
