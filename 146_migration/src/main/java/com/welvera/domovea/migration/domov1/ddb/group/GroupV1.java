package com.welvera.domovea.migration.domov1.ddb.group;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A group of the V1 database: its id, name, description and the id of its parent group (0 for none).
 */
@XmlRootElement(name="Groups")
public class GroupV1 {

	@XmlElement(name="id")
	private int id;

	@XmlElement(name="name")
	private String name;

	@XmlElement(name="description")
	private String description;

	/**
	 * 0 marks a group without a parent. A missing parentid element also reads as 0, so the two
	 * cannot be told apart.
	 */
	@XmlElement(name="parentid")
	private int parentId;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public int getParentId() {
		return parentId;
	}
}
