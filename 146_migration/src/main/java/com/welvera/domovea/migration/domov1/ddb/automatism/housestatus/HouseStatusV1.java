package com.welvera.domovea.migration.domov1.ddb.automatism.housestatus;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A house status of the V1 database: its id, name and description.
 */
@XmlRootElement(name="HouseStatus")
public class HouseStatusV1 {

	/**
	 * A missing id element leaves 0, since the field is a primitive int.
	 */
	@XmlElement(name="id")
	private int id;

	@XmlElement(name="name")
	private String name;

	@XmlElement(name="description")
	private String description;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
