package com.welvera.domovea.migration.domov1.ddb.device;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * One parameter of a V1 device configuration: its id and its value, as text.
 */
public class DeviceConfigurationParameterV1 {

	@XmlAttribute(name="id")
	private String id;

	/**
	 * Both id and value stay text; no conversion happens here.
	 */
	@XmlAttribute(name="value")
	private String value;

	public String getId() {
		return id;
	}

	public String getValue() {
		return value;
	}
}
