/*
 * JAXB binding for one Manufacturer element: a single Catalog child and two wrapped lists,
 * Hardware and ApplicationProgram, each list getter passing its field through ObjectUtils.clone.
 */
package com.welvera.domovea.migration.ets.knxproj;

import com.welvera.domovea.utils.ObjectUtils;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class Manufacturer {
	@XmlElement(name = "Catalog")
	private Catalog catalog;
	/**
	 * Wrapper and item share the name Hardware, so the XML nests Hardware items inside one
	 * Hardware element; when the wrapper is absent the field stays null.
	 */
	@XmlElementWrapper(name = "Hardware")
	@XmlElement(name = "Hardware")
	private List<Hardware> hardwares;
	@XmlElementWrapper(name = "ApplicationPrograms")
	@XmlElement(name = "ApplicationProgram")
	private List<ApplicationProgram> applicationPrograms;

	public Catalog getCatalog() {
		return catalog;
	}

	public List<Hardware> getHardwares() {
		return ObjectUtils.clone(hardwares);
	}

	public List<ApplicationProgram> getApplicationPrograms() {
		return ObjectUtils.clone(applicationPrograms);
	}

}
