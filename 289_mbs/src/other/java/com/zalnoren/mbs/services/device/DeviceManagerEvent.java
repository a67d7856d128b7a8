package com.zalnoren.mbs.services.device;

import org.osgi.framework.ServiceReference;

/**
 * An instance of this class is passed to all the DeviceManagerListeners
 * 	 */
 
public class DeviceManagerEvent {
	
	/**
	 * The DEVICE_ATTACHMENT_BEGIN (1) event type notifies the
	 * listeners that an attachment has been started.
	 */
	public static final int DEVICE_ATTACHMENT_BEGIN = 1;	
	/**
	 * The DEVICE_ATTACHMENT_END (2) event type notifies the
	 * listeners that the driver has been successfully attached.
	 */
	public static final int DEVICE_ATTACHMENT_END = 2;
	/**
	 * The DEVICE_ATTACHMENT_FAILURE (3) event type notifies the
	 * listeners about an attachment failure.
	 */
	public static final int DEVICE_ATTACHMENT_FAILURE = 3;	
	/**
	 * The DEVICE_NO_DRIVER_FOUND (4) event type notifies the
	 * listeners about an absence of a matching driver.
	 */
	public static final int DEVICE_NO_DRIVER_FOUND = 4;	

	   /**
	    * The Device
	    */
	   private ServiceReference deviceSR = null;

	   /**
	    * The Driver 
	    */
	   private ServiceReference driverSR = null;
	   
	   /**
	    * The event type. One of the defines at the top of DeviceManagerEvent.
	    */
	   private int type;
	   
	/**
	 * A DeviceManagerEvent object is created whithin the different stages of
	 * the attachment process and is passed toDeviceManagerListeners.
	  	 */
	public DeviceManagerEvent(ServiceReference deviceSR, ServiceReference driverSR, int type) {
		// References are stored as given; either may be null, for example no driver reference with
		// DEVICE_NO_DRIVER_FOUND.
		super();
		this.deviceSR = deviceSR;
		this.driverSR = driverSR;
		// The type is not checked against the constants above, so callers must pass one of 1 to 4.
		this.type = type;
	}
	/**
	 * Returns the event's type.
	 */	
	public int getType() {
		return type;
	}
	/**
	 * Returns the ServiceReference of the Device involved in the event.
	 */
	public ServiceReference getDevice() {
		// The device reference is the same for every stage of one attachment and lets listeners
		// link BEGIN with its END or FAILURE.
		return deviceSR;
	}
	
	/**
	 * Returns the ServiceReference of the Driver involved in the event.
	 */
	public ServiceReference getDriver() {
		return driverSR;
	}
	

} //DeviceManagerEvent
