/*
 * JAXB-bound page of item creation metadata, marshalled under the root element
 * itemsCreationMetadata. Paging data comes from the paginated collection base, and this class only
 * adds the entries collection.
 */
package com.zalnoren.mbs.services.fim.rest.fm.metadata.items;

import com.zalnoren.mbs.services.rest.pagination.PaginatedCollectionResource;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "itemsCreationMetadata")
@XmlRootElement(name = "itemsCreationMetadata")
public class ItemCreationMetadataCollectionResource extends PaginatedCollectionResource {
	
	/**
	 * Null until setEntries is called; the passed collection is kept by reference, not copied.
	 */
	private Collection<ItemCreationMetadataResource> entries;

	@XmlElement(name = "entries", required = false)
	public Collection<ItemCreationMetadataResource> getEntries() {
		return this.entries;
	}
	
	public void setEntries(Collection<ItemCreationMetadataResource> entries) {
		this.entries = entries;
	}
}
