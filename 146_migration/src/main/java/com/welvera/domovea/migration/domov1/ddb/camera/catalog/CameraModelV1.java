package com.welvera.domovea.migration.domov1.ddb.camera.catalog;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A camera model of the V1 catalog: its id and the id of its camera template.
 */
public class CameraModelV1 {

	@XmlAttribute(name = "id")
	private int id;

	/**
	 * Holds the number in the CameraTemplate element; a missing element leaves 0.
	 */
	@XmlElement(name = "CameraTemplate")
	private int template;

	public int getId() {
		return id;
	}

	public int getTemplate() {
		return template;
	}
}
