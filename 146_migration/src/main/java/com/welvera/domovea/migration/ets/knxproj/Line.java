/*
 * JAXB binding for a Line element, adding an int Address attribute and repeated DeviceInstance
 * children to the members inherited from AbstractJAXBIdNameDescription.
 */
package com.welvera.domovea.migration.ets.knxproj;

import com.welvera.domovea.utils.ObjectUtils;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class Line extends AbstractJAXBIdNameDescription {
	/**
	 * An absent Address attribute leaves the int at its default of 0.
	 */
	@XmlAttribute(name = "Address")
	private int address;
	@XmlElement(name = "DeviceInstance")
	private List<DeviceInstance> deviceInstances;

	public int getAddress() {
		return address;
	}

	public List<DeviceInstance> getDeviceInstances() {
		return ObjectUtils.clone(deviceInstances);
	}

}
