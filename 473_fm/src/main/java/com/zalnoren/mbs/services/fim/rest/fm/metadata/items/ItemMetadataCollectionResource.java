/*
 * JAXB-bound page of item metadata, marshalled under the root element itemsMetadata. An optional
 * entries collection sits on top of the paging data from the paginated collection base.
 */
package com.zalnoren.mbs.services.fim.rest.fm.metadata.items;

import com.zalnoren.mbs.services.rest.pagination.PaginatedCollectionResource;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "itemsMetadata")
@XmlRootElement(name = "itemsMetadata")
public class ItemMetadataCollectionResource extends PaginatedCollectionResource {

    /**
     * Null until set, and kept by reference.
     */
    private Collection<ItemMetadataResource> entries;

    /**
     * No-arg constructor, which JAXB needs to create the object when unmarshalling.
     */
    public ItemMetadataCollectionResource() {
    }

    @XmlElement(name = "entries", required = false)
    public Collection<ItemMetadataResource> getEntries() {
        return this.entries;
    }

    public void setEntries(Collection<ItemMetadataResource> entries) {
        this.entries = entries;
    }
}
