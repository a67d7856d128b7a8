package com.zalnoren.mbs.impl.services.usb.libusb;

/**
 * Container for hotplug event information.
 */
public class HotplugEvent {

	/**
	 * May be null; in that case the dispatcher releases no device reference after the event.
	 */
	private final Long devId;
	
	private final int eventType;
	
	private final long[] devInfo;
	
	private final long[] devDescFields;
	
	private final byte[] devPorts;
	
	/**
	 * Signifies attaching event
	 */
	public static final int EVENT_DEVICE_ATTACHED = 1;
	
	/**
	 * Signifies detaching event
	 */
	public static final int EVENT_DEVICE_DETACHED = 2;
	
	/**
	 * Creates new hotplug event and initializes it with the specified values 
	 * @param devId Device identifier
	 * @param eventType Type of event, either EVENT_DEVICE_ATTACHED or EVENT_DEVICE_DETACHED.
	 * See {@link #EVENT_DEVICE_ATTACHED} and {@link #EVENT_DEVICE_DETACHED}
	 * @param devInfo See {@link LibUsb#DEVICE_INFO_SIZE}
	 * @param devDescFields See {@link LibUsb#DEVICE_DESCR_SIZE}
	 * @param devPorts See {@link #getDevicePorts()}
	 */
	public HotplugEvent(Long devId, int eventType, long[] devInfo, long[] devDescFields, byte[] devPorts) {
		
		// The arrays are stored as given and the getters return them unchanged, so any change made
		// by the caller or a listener is seen by every later reader of this event.
		this.devId = devId;
		this.eventType = eventType;
		this.devInfo = devInfo;
		this.devDescFields = devDescFields;
		this.devPorts = devPorts;
	}
	
	/**
	 * Returns the device identifier
	 * @return The device identifier
	 */
	public Long getDeviceId() {
		
		return devId;
	}
	
	/**
	 * Returns the type of event, either EVENT_DEVICE_ATTACHED or EVENT_DEVICE_DETACHED.
	 * See {@link #EVENT_DEVICE_ATTACHED} and {@link #EVENT_DEVICE_DETACHED}.
	 * @return The type of event
	 */
	public int getEventType() {
	
		return eventType;
	}
	
	/**
	 * Returns the device information field, see {@link LibUsb#DEVICE_INFO_SIZE}
	 * @return The device information field
	 */
	public long[] getDeviceInfo() {
		
		return devInfo;
	}
	
	/**
	 * Returns the device descriptor fields, see  {@link LibUsb#DEVICE_DESCR_SIZE}
	 * @return The device descriptor fields
	 */
	public long[] getDeviceDescFields() {
		
		return devDescFields;
	}
	
	/**
	 * Returns the device ports
	 * @return The device ports
	 */
	public byte[] getDevicePorts() {
		
		return devPorts;
	}
	
	/**
	 * Returns the string representation of the class instance
	 * @return The string representation of the class instance
	 */
	public String toString() {
		
		// Only the id and the event type are printed; the info, descriptor and port arrays are
		// left out.
		StringBuffer sb = new StringBuffer();
		
		sb.append("deviceId=");
		sb.append(devId);
		
		sb.append(";eventType=");
		sb.append(eventType);
		
		return sb.toString();
	}
}
