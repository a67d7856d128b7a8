/*
 * Groups the operation metadata of an item under the root element itemOperationsMetadata. Unlike
 * the other collections it extends BasicResource rather than the paginated base, so it carries no
 * paging data.
 */
package com.zalnoren.mbs.services.fim.rest.fm.metadata.items;

import com.zalnoren.mbs.services.rest.BasicResource;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "itemOperationsMetadata")
@XmlRootElement(name = "itemOperationsMetadata")
public class ItemOperationMetadataCollectionResource extends BasicResource {
	
	/**
	 * Null until set; the collection passed to the setter is stored by reference.
	 */
	private Collection<ItemOperationMetadataResource> entries;

	@XmlElement(name = "entries", required = false)
	public Collection<ItemOperationMetadataResource> getEntries() {
		return this.entries;
	}
	
	public void setEntries(Collection<ItemOperationMetadataResource> entries) {
		this.entries = entries;
	}
}
