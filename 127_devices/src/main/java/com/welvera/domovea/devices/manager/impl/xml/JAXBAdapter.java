/*
 * JAXB binding for an adapter element: a type attribute plus repeated deviceClass children,
 * exposed through the Adapter interface.
 */
package com.welvera.domovea.devices.manager.impl.xml;

import com.welvera.domovea.devices.manager.Adapter;
import com.welvera.domovea.devices.manager.DeviceClass;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class JAXBAdapter implements Adapter {

	@XmlAttribute(name = "type")
	public String type;
	@XmlElement(name = "deviceClass")
	public List<JAXBDeviceClass> deviceClasses;

	@Override
	public String getType() {
		return type;
	}

	@Override
	public List<DeviceClass> getDeviceClasses() {
		// Copies into a new list so the result is typed as DeviceClass; a missing list stays null
		// rather than becoming empty.
		return deviceClasses == null ? null : new ArrayList<DeviceClass>(deviceClasses);
	}

}
