/*
 * JAXB-bound page of bean creation metadata, marshalled under the root element
 * beansCreationMetadata. Paging data comes from the inherited paginated collection base, and this
 * class only adds the entries collection.
 */
package com.zalnoren.mbs.services.fim.rest.fm.metadata.beans;

import com.zalnoren.mbs.services.rest.pagination.PaginatedCollectionResource;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "beansCreationMetadata")
@XmlRootElement(name = "beansCreationMetadata")
public class BeanCreationMetadataCollectionResource extends PaginatedCollectionResource {
	
	/**
	 * Stays null until setEntries is called, and holds the caller's collection reference as given,
	 * without copying it.
	 */
	private Collection<BeanCreationMetadataResource> entries;

	@XmlElement(name = "entries", required = false)
	public Collection<BeanCreationMetadataResource> getEntries() {
		return this.entries;
	}
	
	public void setEntries(Collection<BeanCreationMetadataResource> entries) {
		this.entries = entries;
	}
}
