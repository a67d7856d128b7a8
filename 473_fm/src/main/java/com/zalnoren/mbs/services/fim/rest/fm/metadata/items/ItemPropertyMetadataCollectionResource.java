/*
 * Groups item property metadata under the root element itemPropertiesMetadata. It extends
 * BasicResource, not the paginated base, so it carries no paging data.
 */
package com.zalnoren.mbs.services.fim.rest.fm.metadata.items;

import com.zalnoren.mbs.services.rest.BasicResource;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "itemPropertiesMetadata")
@XmlRootElement(name = "itemPropertiesMetadata")
public class ItemPropertyMetadataCollectionResource extends BasicResource {
	
	/**
	 * Null until setEntries is called, and stored by reference.
	 */
	private Collection<ItemPropertyMetadataResource> entries;

	@XmlElement(name = "entries", required = false)
	public Collection<ItemPropertyMetadataResource> getEntries() {
		return this.entries;
	}
	
	public void setEntries(Collection<ItemPropertyMetadataResource> entries) {
		this.entries = entries;
	}
}
