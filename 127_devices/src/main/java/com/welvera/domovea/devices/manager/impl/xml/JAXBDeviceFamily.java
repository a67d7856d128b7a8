package com.welvera.domovea.devices.manager.impl.xml;

import com.welvera.domovea.devices.manager.DeviceFamily;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A device family read from XML: its id, which device types refer to, and its name.
 */
public class JAXBDeviceFamily implements DeviceFamily {

	@XmlAttribute(name = "id", required = true)
	public String id;
	/**
	 * The name attribute is optional, so getName may return null.
	 */
	@XmlAttribute(name = "name")
	public String name;

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

}
