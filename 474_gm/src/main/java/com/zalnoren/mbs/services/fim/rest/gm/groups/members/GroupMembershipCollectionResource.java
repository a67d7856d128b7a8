package com.zalnoren.mbs.services.fim.rest.gm.groups.members;

import com.zalnoren.mbs.services.rest.pagination.PaginatedCollectionResource;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Group membership collection resource representation. A membership collection resource contains a 
 * list of group membership resources and information about the total number of available
 * group membership resources in a system.
 */
@XmlType(name="groupMemberships")
@XmlRootElement(name="groupMemberships")
public class GroupMembershipCollectionResource extends PaginatedCollectionResource {

    /**
     * Left null when nothing is set; the element is optional, so a response may leave out entries
     * entirely instead of sending an empty list.
     */
    private Collection<GroupMembershipResource> entries;

    /**
     * Gets the group membership resources.
     * @return Collection of group membership resources or <code>null</code> if no groups are found
     */
    @XmlElement(name = "entries", required = false)
    public Collection<GroupMembershipResource> getEntries() {
        // Returns the stored reference without a copy.
        return entries;
    }

    /**
     * Sets the group membership resources.
     * @param entries collection of group membership resources
     */
    public void setEntries(Collection<GroupMembershipResource> entries) {
        this.entries = entries;
    }
    
}
