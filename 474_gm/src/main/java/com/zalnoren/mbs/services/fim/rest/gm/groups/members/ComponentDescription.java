package com.zalnoren.mbs.services.fim.rest.gm.groups.members;

import com.zalnoren.mbs.services.rest.BasicResource;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The component of a group membership: the link (href) to the component resource, its id and the
 * gateway it belongs to (id and gateway id let a POST name the component without a link).
 */
@XmlType(name="componentDescription")
public class ComponentDescription extends BasicResource {

    /**
     * Neither is required; a membership can name its component by href alone, or by id with
     * gatewayId.
     */
    private String id;
    private String gatewayId;

    /**
     * Element names come from the membership field constants, not from the group's.
     */
    @XmlElement(name=GroupMembershipResourceFields.COMPONENT_ID, required = false)
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @XmlElement(name=GroupMembershipResourceFields.COMPONENT_GATEWAY_ID, required = false)
    public String getGatewayId() {
        return gatewayId;
    }

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }
}
