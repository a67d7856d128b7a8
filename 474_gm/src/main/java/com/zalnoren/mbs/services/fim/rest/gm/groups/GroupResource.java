/*
 * Describes one group for JAXB. Its identity comes from IdentifiableResource, and this class adds
 * optional attributes, members, parents and children as get/set pairs that store the references
 * they are given. Parents and children share one collection type, so the element names PARENTS and
 * CHILDREN are the only thing that tells the two directions apart.
 */
package com.zalnoren.mbs.services.fim.rest.gm.groups;

import com.zalnoren.mbs.services.fim.rest.gm.groups.members.GroupMembershipCollectionResource;
import com.zalnoren.mbs.services.fim.rest.gm.groups.relations.GroupRelationshipCollectionResource;
import com.zalnoren.mbs.services.rest.IdentifiableResource;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One group: its identity (id, name, tags), attributes, member components and its parent and
 * child groups, each embedded or given as a link.
 */
@XmlType(name="group")
@XmlRootElement(name="group")
public class GroupResource extends IdentifiableResource {

    /**
     * Values are untyped Objects, so one map can mix value types, and each value must be one JAXB
     * can marshal.
     */
    private Map<String, Object> attributes;
    /**
     * Members use their own collection type, separate from the relationship collections used for
     * parents and children.
     */
    private GroupMembershipCollectionResource members;
    private GroupRelationshipCollectionResource parents;
    private GroupRelationshipCollectionResource children;

    @XmlElement(name=GroupResourceFields.ATTRIBUTES, required = false)
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    @XmlElement(name=GroupResourceFields.MEMBERS, required = false)
    public GroupMembershipCollectionResource getMembers() {
        return members;
    }

    public void setMembers(GroupMembershipCollectionResource members) {
        this.members = members;
    }

    @XmlElement(name=GroupResourceFields.PARENTS, required = false)
    public GroupRelationshipCollectionResource getParents() {
        return parents;
    }

    public void setParents(GroupRelationshipCollectionResource parents) {
        this.parents = parents;
    }

    @XmlElement(name=GroupResourceFields.CHILDREN, required = false)
    public GroupRelationshipCollectionResource getChildren() {
        return children;
    }

    /**
     * Passing the parents collection here instead would invert the group hierarchy in the output
     * without any error.
     */
    public void setChildren(GroupRelationshipCollectionResource children) {
        this.children = children;
    }
}
