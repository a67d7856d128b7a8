/*
 * Paginated collection whose optional entries element holds AdapterResource objects, while the
 * paging data comes from PaginatedCollectionResource.
 */
package com.zalnoren.mbs.services.da.rest.dm.adapter;

import com.zalnoren.mbs.services.rest.pagination.PaginatedCollectionResource;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Representation of a collection of adapters.
 */
@XmlType(name = "adapters")
@XmlRootElement(name = "adapters")
public class AdapterCollectionResource extends PaginatedCollectionResource {
	
	/**
	 * Stored exactly as passed to setEntries, with no copy; a null value leaves out the optional
	 * entries element.
	 */
	private Collection<AdapterResource> entries;
	
	@XmlElement(name = "entries", required = false)
	public Collection<AdapterResource> getEntries() {
		return entries;
	}
	
	public void setEntries(Collection<AdapterResource> entries) {
		this.entries = entries;
	}
	
}
