package com.welvera.domovea.devices.enums;

/**
 * Enumeration managing the available and used observers from zalnoren.
 * <p>
 * 
 * An observer is linked to a specified property from a bundle. A modification
 * of this property will be notified to domovea. Notably this occurs when
 * devices are discovered or deleted and when the image of a camera is added or
 * removed.
 *
 */
public enum DeviceObserverEnum {
	/**
	 * Observer linked to ONVIF devices (sysos case)
	 */
	ONVIF("ONVIF", "com.zalnoren.mbs.peripheral.observer.onvif"),

	/**
	 * Observer linked to UPnP devices (sysos case)
	 */
	UPNP("UPNP", "com.zalnoren.mbs.peripheral.observer.upnp"),

	/**
	 * Observer linked to USB devices (sysos case)
	 */
	USB("USB", "com.zalnoren.mbs.peripheral.observer.usb");

	/** friendly name of the observer */
	private final String observerFriendlyName;

	/** symbolic name of the observer */
	private final String observerSymbolicName;

	/**
	 * The friendly name is a short label; the symbolic name is the observer's bundle identifier.
	 */
	private DeviceObserverEnum(String pFriendlyName, String pSymbolicName) {
		this.observerFriendlyName = pFriendlyName;
		this.observerSymbolicName = pSymbolicName;
	}

	/**
	 * Gets the friendly name of the observer
	 * 
	 * @return A string holding the friendly name of the observer
	 */
	public String getFriendlyName() {
		return this.observerFriendlyName;
	}

	/**
	 * Gets the symbolic name of the observer
	 * 
	 * @return A string holding the symbolic name of the observer
	 */
	public String getSymbolicName() {
		return this.observerSymbolicName;
	}
}
