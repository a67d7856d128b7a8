/*
 * Abstract base for Hue devices that stores type, name, id and status. It provides guard methods
 * that subclasses call before acting: one rejects a device that is not ONLINE, and two reject bad
 * arguments with IllegalArgumentException.
 */
package com.zalnoren.mbs.impl.services.philipshue;

import com.zalnoren.mbs.services.philipshue.PhilipsHueDevice;

public abstract class HueDeviceImpl implements PhilipsHueDevice {

	protected PhilipsHueDevice.Type type;
	protected String name;
	protected String id;
	protected PhilipsHueDevice.Status status;

	/**
	 * Name and id stay null until their setters run. Status starts as OFFLINE, so
	 * validateOnlineStatus throws until setStatus(ONLINE) is called.
	 */
	public HueDeviceImpl(PhilipsHueDevice.Type type) {
		this.type = type;
		this.status = PhilipsHueDevice.Status.OFFLINE;
	}

	public HueDeviceImpl(PhilipsHueDevice.Type type, String name, String id, PhilipsHueDevice.Status status) {
		this.type = type;
		this.name = name;
		this.id = id;
		this.status = status;
	}

	public PhilipsHueDevice.Status getStatus() {
		return status;
	}

	@Override
	public PhilipsHueDevice.Type getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	@Override
	public String getId() {
		return id;
	}

	public void setStatus(PhilipsHueDevice.Status status) {
		this.status = status;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Any status other than ONLINE, OFFLINE included, fails with IllegalStateException.
	 */
	public void validateOnlineStatus() {
		if (!status.equals(PhilipsHueDevice.Status.ONLINE)) {
			throw new IllegalStateException("Hue Device is not ONLINE.");
		}
	}

	protected void validateNotNullAndNotEmptyArgument(String inputArgument) {
		// Rejects both null and the empty string, while a blank string such as " " passes because
		// it is not empty.
		if (inputArgument == null || inputArgument.isEmpty()) {
			throw new IllegalArgumentException("Incorrect (null or empty) input string argument!");
		}
	}

	protected void validateNotNullArgument(Object inputArgument) {
		if (inputArgument == null) {
			throw new IllegalArgumentException("Incorrect input argument! It cannot be null.");
		}
	}

	@Override
	public String toString() {
		return "HueDeviceImpl [type=" + type + ", name=" + name + ", id=" + id + ", status=" + status + "]";
	}

}
