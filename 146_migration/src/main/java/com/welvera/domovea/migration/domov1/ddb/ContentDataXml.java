/*
 * JAXB holder for one Data entry: id and location come from XML attributes, and the
 * devicepropertyid child element is exposed through getMeasureId.
 */
package com.welvera.domovea.migration.domov1.ddb;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class ContentDataXml {
	
	@XmlAttribute(name="id")
	private String id;
	@XmlAttribute(name="location")
	private String location;
	@XmlElement(name="devicepropertyid")
	private int devicePropertyID;
	
	public String getId() {
		return id;
	}
	
	public String getLocation() {
		return location;
	}
	
	/**
	 * Missing devicepropertyid leaves this int at 0.
	 */
	public int getMeasureId() {
		return devicePropertyID;
	}
	
}
