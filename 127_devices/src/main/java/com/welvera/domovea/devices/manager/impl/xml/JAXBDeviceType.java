/*
 * JAXB binding for a deviceType element: string attributes for identity, family and functional
 * item, repeated adapter children and a deprecated flag, all read through DeviceType.
 */
package com.welvera.domovea.devices.manager.impl.xml;

import com.welvera.domovea.devices.manager.Adapter;
import com.welvera.domovea.devices.manager.DeviceType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class JAXBDeviceType implements DeviceType {

	@XmlAttribute(name = "id")
	public String id;
	@XmlAttribute(name = "name")
	public String name;
	@XmlAttribute(name = "deviceFamilyId")
	public String deviceFamilyId;
	@XmlAttribute(name = "functionalItemId")
	public String functionalItemId;
	@XmlElement(name = "adapter")
	public List<JAXBAdapter> adapters;
	/**
	 * Primitive boolean, so an absent deprecated attribute reads as false rather than null.
	 */
	@XmlAttribute(name = "deprecated")
	public boolean deprecated;

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDeviceFamilyId() {
		return deviceFamilyId;
	}

	@Override
	public String getFunctionalItemId() {
		return functionalItemId;
	}

	@Override
	public List<Adapter> getAdapters() {
		// Returns a new List<Adapter> copy on each call, or null if no adapter element was bound.
		return adapters == null ? null : new ArrayList<Adapter>(adapters);
	}

	@Override
	public boolean getIsDeprecated() {
		return deprecated;
	}

}
