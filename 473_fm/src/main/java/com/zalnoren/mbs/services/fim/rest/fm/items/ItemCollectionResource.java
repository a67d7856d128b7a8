/*
 * Paginated JAXB collection of items, serialized as the items element with an entries list; paging
 * fields come from PaginatedCollectionResource, and ItemResource reuses this type for its
 * references.
 */
package com.zalnoren.mbs.services.fim.rest.fm.items;

import com.zalnoren.mbs.services.rest.pagination.PaginatedCollectionResource;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "items")
@XmlRootElement(name = "items")
public class ItemCollectionResource extends PaginatedCollectionResource {

	private Collection<ItemResource> entries;

	public ItemCollectionResource() {
	}

	@XmlElement(name = "entries", required = true)
	public Collection<ItemResource> getEntries() {
		return this.entries;
	}

	public void setEntries(Collection<ItemResource> entries) {
		this.entries = entries;
	}

}
