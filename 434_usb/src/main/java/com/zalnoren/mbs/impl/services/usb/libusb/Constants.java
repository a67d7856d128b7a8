package com.zalnoren.mbs.impl.services.usb.libusb;

/**
 * This interface contains the constants used
 * in the Libusb services layer.
 */
public interface Constants {
	
	/**
	 * The speed of the device or descriptor is not known
	 */
	public static final int SPEED_UNKNOWN = 0;
	
	/**
	 * The device or descriptor is with speed 1.5 Mbit/s 
	 */
	public static final int SPEED_LOW = 1;
	
	/**
	 * The device or descriptor is with speed is 12 Mbit/s
	 */
	public static final int SPEED_FULL = 2;
	
	/**
	 * The device or descriptor is with speed is 480 Mbit/s
	 */
	public static final int SPEED_HIGH = 3;
	
	/**
	 * The device or descriptor is with speed is 5 Gbit/s
	 */	
	public static final int SPEED_SUPER = 4;
	
	/**
	* Request completed successfully.
	*/	
	public static final int LIBUSB_SUCCESS = 0;
	
	/**
	* The capability API is available.
	*/
	static final int LIBUSB_CAP_HAS_CAPABILITY = 0x0000;
	
	/**
	* Hotplug support
	*/
	static final int LIBUSB_CAP_HAS_HOTPLUG = 0x0001;
	
	/**
	* Access to HID devices
	*/
	static final int LIBUSB_CAP_HAS_HID_ACCESS = 0x0100;
	
	/**
	* Ability to detach and attach kernel drivers automatically
	*/
	static final int LIBUSB_CAP_SUPPORTS_DETACH_KERNEL_DRIVER = 0x0101;
	
	/**
	 * The maximum delay for waiting a job to be done (in milliseconds)
	 */
	static final int MAX_DELAY = 10000;	
	
}
