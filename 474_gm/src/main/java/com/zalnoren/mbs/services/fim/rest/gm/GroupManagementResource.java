/*
 * Models the group management root resource as an XML element named gm, adding to BasicResource a
 * single discovery link that points clients at the groups collection.
 */
package com.zalnoren.mbs.services.fim.rest.gm;

import com.zalnoren.mbs.services.rest.BasicResource;
import com.zalnoren.mbs.services.rest.link.DiscoveryLink;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Group Management resource representation. Exposes links to group management
 * resources (for example groups collection).  
 */
@XmlType(name="gm")
@XmlRootElement(name="gm")
public class GroupManagementResource extends BasicResource {

    private DiscoveryLink groups;
    
    /**
     * Emitted under the groups field name; required=true makes the element mandatory in generated
     * schemas.
     */
    @XmlElement(name=GroupManagementResourceFields.GROUPS, required=true)
    public DiscoveryLink getGroups() {
        return groups;
    }

    public void setGroups(DiscoveryLink groups) {
        this.groups = groups;
    }

}
