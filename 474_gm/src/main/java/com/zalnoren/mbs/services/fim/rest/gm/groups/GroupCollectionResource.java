package com.zalnoren.mbs.services.fim.rest.gm.groups;

import com.zalnoren.mbs.services.rest.pagination.PaginatedCollectionResource;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Group collection resource representation. A collection resource contains a 
 * list of group resources and information about the total number of available
 * groups in a system.
 */
@XmlType(name="groups")
@XmlRootElement(name="groups")
public class GroupCollectionResource extends PaginatedCollectionResource {

    /**
     * Left null when nothing is set; the element is optional, so a missing list and an empty list
     * can look different to clients.
     */
    private Collection<GroupResource> entries;

    /**
     * Gets the group resources.
     * @return Collection of group resources or <code>null</code> if no groups are found
     */
    @XmlElement(name = "entries", required = false)
    public Collection<GroupResource> getEntries() {
        // Returns the stored reference, so callers that change it change the resource.
        return entries;
    }

    /**
     * Sets the group resources.
     * @param entries collection of group resources
     */
    public void setEntries(Collection<GroupResource> entries) {
        this.entries = entries;
    }
    
}
