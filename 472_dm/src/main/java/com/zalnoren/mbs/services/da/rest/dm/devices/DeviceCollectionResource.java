/*
 * Paginated list of devices: an optional entries element of DeviceResource objects on top of the
 * paging data inherited from PaginatedCollectionResource.
 */
package com.zalnoren.mbs.services.da.rest.dm.devices;

import com.zalnoren.mbs.services.rest.pagination.PaginatedCollectionResource;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Representation of a collection of devices.
 */
@XmlType(name = "devices")
@XmlRootElement(name = "devices")
public class DeviceCollectionResource extends PaginatedCollectionResource {

	/**
	 * Kept as passed to setEntries, with no copy or null check.
	 */
	private Collection<DeviceResource> entries;
	
	@XmlElement(name = "entries", required = false)
	public Collection<DeviceResource> getEntries() {
		return entries;
	}
	public void setEntries(Collection<DeviceResource> entries) {
		this.entries = entries;
	}
}
