/*
 * JAXB-mapped page of group relationships under the element name groupRelationships, carrying
 * pagination data from its base class plus an optional list of relationship entries.
 */
package com.zalnoren.mbs.services.fim.rest.gm.groups.relations;

import com.zalnoren.mbs.services.rest.pagination.PaginatedCollectionResource;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "groupRelationships")
@XmlRootElement(name = "groupRelationships")
public class GroupRelationshipCollectionResource extends PaginatedCollectionResource {

	/**
	 * Stays null when the factory is given no related groups, so the entries element is left out
	 * rather than sent empty.
	 */
	private Collection<GroupRelationshipResource> entries;

	@XmlElement(name = "entries", required = false)
	public Collection<GroupRelationshipResource> getEntries() {
		return entries;
	}

	public void setEntries(Collection<GroupRelationshipResource> entries) {
		this.entries = entries;
	}

}
