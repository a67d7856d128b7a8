/*
 * Maps a VariableEvent element's id and location attributes; id is null and location is 0 when the
 * attribute is absent.
 */
package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "VariableEvent")
public class VariableEventV1 {

	@XmlAttribute(name = "id")
	private String id;
	
	@XmlAttribute(name = "location")
	private int location;
	
	public String getId() {
		return this.id;
	}
	
	public int getLocation() {
		return this.location;
	}
}
