/*
 * Binds a topology area: id, name and description attributes, an integer Address and its nested
 * Line elements.
 */
package com.welvera.domovea.migration.ets.knxproj;

import com.welvera.domovea.utils.ObjectUtils;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class Area extends AbstractJAXBIdNameDescription {

	/**
	 * JAXB parses this attribute as an int, so an absent attribute leaves 0.
	 */
	@XmlAttribute(name = "Address")
	private int address;

	@XmlElement(name = "Line")
	private List<Line> lines;

	public int getAddress() {
		return address;
	}

	public List<Line> getLines() {
		return ObjectUtils.clone(lines);
	}

}
