/*
 * Root binding for the project XML, tied to the KNX element by XmlRootElement so JAXB can
 * unmarshal a document into it. It keeps the version, CreatedBy and ToolVersion attributes, plus
 * one Project child and one ManufacturerData child.
 */
package com.welvera.domovea.migration.ets.knxproj;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "KNX")
public class Knx {

	/**
	 * Unlike the other attributes, this name is lowercase in the XML. JAXB parses it as an int, so
	 * an absent value leaves 0.
	 */
	@XmlAttribute(name = "version")
	private int version;

	@XmlAttribute(name = "CreatedBy")
	private String createdBy;

	@XmlAttribute(name = "ToolVersion")
	private String toolVersion;

	@XmlElement(name = "Project")
	private Project project;

	@XmlElement(name = "ManufacturerData")
	private ManufacturerData manufacturerData;

	public String getCreatedBy() {
		return createdBy;
	}

	public Project getProject() {
		return project;
	}

	public ManufacturerData getManufacturerData() {
		return manufacturerData;
	}

	public String getToolVersion() {
		return toolVersion;
	}

	public int getVersion() {
		return version;
	}

}
