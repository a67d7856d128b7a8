/*
 * JAXB-mapped single parent or child relationship of a group, holding an href from its base class
 * and the related group, which is either a bare link or a fully built group.
 */
package com.zalnoren.mbs.services.fim.rest.gm.groups.relations;

import com.zalnoren.mbs.services.fim.rest.gm.groups.GroupResource;
import com.zalnoren.mbs.services.rest.BasicResource;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "groupRelationship")
@XmlRootElement(name = "groupRelationship")
public class GroupRelationshipResource extends BasicResource {

	/**
	 * Null when the representation constraints exclude the group field.
	 */
	private GroupResource group;

	@XmlElement(name = "group", required = false)
	public GroupResource getGroup() {
		return group;
	}

	public void setGroup(GroupResource group) {
		this.group = group;
	}

}
