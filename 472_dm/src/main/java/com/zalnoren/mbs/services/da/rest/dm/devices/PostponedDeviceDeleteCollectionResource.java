/*
 * Paginated collection of pending device deletions, mapped to the root element postponedDeletes
 * with an optional entries list of PostponedDeviceDeleteResource objects; paging fields come from
 * the superclass.
 */
package com.zalnoren.mbs.services.da.rest.dm.devices;

import com.zalnoren.mbs.services.rest.pagination.PaginatedCollectionResource;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This is the representation of a collection of postponed device removal operations.
 */
@XmlType(name = "postponedDeletes")
@XmlRootElement(name = "postponedDeletes")
public class PostponedDeviceDeleteCollectionResource extends PaginatedCollectionResource {

	/**
	 * Assigned directly by setEntries, which accepts both an empty collection and null.
	 */
	private Collection<PostponedDeviceDeleteResource> entries;
	
	@XmlElement(name = "entries", required = false)
	public Collection<PostponedDeviceDeleteResource> getEntries() {
		return entries;
	}
	
	public void setEntries(Collection<PostponedDeviceDeleteResource> entries) {
		this.entries = entries;
	}
}
