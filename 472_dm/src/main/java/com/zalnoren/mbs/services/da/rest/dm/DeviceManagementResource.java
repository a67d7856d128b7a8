/*
 * JAXB-mapped root element named dm that carries two discovery links, one to the devices resource
 * and one to the adapters resource, with element names taken from DeviceManagementResourceFields.
 */
package com.zalnoren.mbs.services.da.rest.dm;

import com.zalnoren.mbs.services.rest.BasicResource;
import com.zalnoren.mbs.services.rest.link.DiscoveryLink;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/** 
 * Base Device Management resource with links to the devices and adapters resources.
 */
@XmlType(name = "dm")
@XmlRootElement(name = "dm")
public class DeviceManagementResource extends BasicResource {

	private DiscoveryLink devices;
	private DiscoveryLink adapters;

	/**
	 * Marked required, so a schema generated from this class expects the devices link, but nothing
	 * in this class fills it in.
	 */
	@XmlElement(name = DeviceManagementResourceFields.DEVICES, required = true)
	public DiscoveryLink getDevices() {
		return devices;
	}
	
	public void setDevices(DiscoveryLink devices) {
		this.devices = devices;
	}
	
	@XmlElement(name = DeviceManagementResourceFields.ADAPTERS, required = true)
	public DiscoveryLink getAdapters() {
		return adapters;
	}
	
	public void setAdapters(DiscoveryLink adapters) {
		this.adapters = adapters;
	}
}
