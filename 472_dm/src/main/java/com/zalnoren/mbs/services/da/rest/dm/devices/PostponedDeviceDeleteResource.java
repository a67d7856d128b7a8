/*
 * Wraps a single device scheduled for deletion, serialized as postponedDelete with one required
 * device element named by DeviceResourceFields.DEVICE.
 */
package com.zalnoren.mbs.services.da.rest.dm.devices;

import com.zalnoren.mbs.services.rest.BasicResource;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Representation of a postponed device deletion.
 */
@XmlType(name = "postponedDelete")
@XmlRootElement(name = "postponedDelete")
public class PostponedDeviceDeleteResource extends BasicResource {
	/**
	 * The whole device representation is nested, so its status, attributes and items can appear
	 * inside each postponed entry.
	 */
	private DeviceResource device;

	@XmlElement(name = DeviceResourceFields.DEVICE, required = true)
	public DeviceResource getDevice() {
		return device;
	}

	public void setDevice(DeviceResource device) {
		this.device = device;
	}
}
