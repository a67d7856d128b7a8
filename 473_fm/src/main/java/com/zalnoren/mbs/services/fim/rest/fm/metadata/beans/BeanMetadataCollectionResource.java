/*
 * JAXB-bound page of bean metadata, marshalled under the root element beansMetadata. It adds an
 * optional entries collection to the paging data inherited from the paginated collection base.
 */
package com.zalnoren.mbs.services.fim.rest.fm.metadata.beans;

import com.zalnoren.mbs.services.rest.pagination.PaginatedCollectionResource;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "beansMetadata")
@XmlRootElement(name = "beansMetadata")
public class BeanMetadataCollectionResource extends PaginatedCollectionResource {
	
	/**
	 * Null until set; the setter stores the passed collection reference directly, so later changes
	 * to it show in output.
	 */
	private Collection<BeanMetadataResource> entries;
	
	@XmlElement(name = "entries", required = false)
	public Collection<BeanMetadataResource> getEntries() {
		return this.entries;
	}
	
	public void setEntries(Collection<BeanMetadataResource> entries) {
		this.entries = entries;
	}
}
