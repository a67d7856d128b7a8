package com.zalnoren.mbs.services.fim.rest.gm.groups.members;

import com.zalnoren.mbs.services.rest.BasicResource;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Group membership resource representation.
 * Group membership is represented as:
 * <ul>
 * <li> "component" : group membership component object:
 * <ul>
 *   <li> "href" : reference to the component resource
 *   <li> "id" : component identifier (for easy creation of group membership in POST requests scenarios)
 *   <li> "gatewayId" : gateway identifier where the component belong to (for easy creation of group membership in POST requests scenarios)
 * </ul>
 * </ul>
 */
@XmlType(name="groupMembership")
@XmlRootElement(name="groupMembership")
public class GroupMembershipResource extends BasicResource {
    
    /**
     * The component may carry an href, an id and a gatewayId. Per the class comment, id and
     * gatewayId are there so that a POST can create a membership without an href.
     */
    private ComponentDescription component;
    
    /**
     * Gets the component.
     * @return The component
     */ 
    @XmlElement(name=GroupMembershipResourceFields.COMPONENT, required = true)
    public ComponentDescription getComponent() {
        // Marked required in the schema, but nothing here stops it from being null.
        return component;
    }
    
    /**
     * Sets the component.
     * @param component The component to group
     */ 
    public void setComponent(ComponentDescription component) {
        this.component = component;
    }
    
}
