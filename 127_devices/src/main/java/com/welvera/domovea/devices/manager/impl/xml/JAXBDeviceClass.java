/*
 * JAXB binding for a deviceClass element, holding three required attributes, an optional
 * availableIf attribute and repeated param children, read through the DeviceClass interface.
 */
package com.welvera.domovea.devices.manager.impl.xml;

import com.welvera.domovea.devices.manager.DeviceClass;
import com.welvera.domovea.devices.manager.Parameter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class JAXBDeviceClass implements DeviceClass {

	@XmlAttribute(name = "deviceClassId", required = true)
	public String deviceClassId;
	@XmlAttribute(name = "name", required = true)
	public String name;
	@XmlAttribute(name = "prefix", required = true)
	public String prefix;
	/**
	 * Not required, so this stays null when the attribute is absent from the element.
	 */
	@XmlAttribute(name = "availableIf", required = false)
	public String availableIf;
	@XmlElement(name = "param")
	public List<JAXBParameter> parameters;

	@Override
	public String getDeviceClassId() {
		return deviceClassId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getPrefix() {
		return prefix;
	}

	@Override
	public String getAvailableIf() {
		return availableIf;
	}

	@Override
	public List<Parameter> getParameters() {
		// Widens to List<Parameter> by copying; returns null when no param element was bound,
		// otherwise a fresh list on each call.
		return parameters == null ? null : new ArrayList<Parameter>(parameters);
	}

}
