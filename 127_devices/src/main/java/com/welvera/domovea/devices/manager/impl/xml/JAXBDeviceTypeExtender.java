/*
 * Root JAXB binding for a deviceTypeExtender document. Each of its four lists sits under its own
 * wrapper element, for example deviceType entries inside deviceTypes, and each getter widens its
 * list to the matching interface type by copying. A list whose wrapper is absent stays null, and
 * its getter then returns null instead of an empty list.
 */
package com.welvera.domovea.devices.manager.impl.xml;

import com.welvera.domovea.devices.manager.DeviceClassDefinition;
import com.welvera.domovea.devices.manager.DeviceFamily;
import com.welvera.domovea.devices.manager.DeviceType;
import com.welvera.domovea.devices.manager.DeviceTypeExtender;
import com.welvera.domovea.devices.manager.FunctionalItemDefinition;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "deviceTypeExtender")
public class JAXBDeviceTypeExtender implements DeviceTypeExtender {

	/**
	 * Wrapper and item annotations together give the XML shape functionalItemsDefinition
	 * containing functionalItemDefinition entries; the other three lists follow the same pattern.
	 */
	@XmlElementWrapper(name = "functionalItemsDefinition")
	@XmlElement(name = "functionalItemDefinition")
	public List<JAXBFunctionalItemDefinition> functionalItemDefinitions;
	@XmlElementWrapper(name = "deviceClassesDefinition")
	@XmlElement(name = "deviceClassDefinition")
	public List<JAXBDeviceClassDefinition> deviceClassDefinitions;
	@XmlElementWrapper(name = "deviceFamilies")
	@XmlElement(name = "deviceFamily")
	public List<JAXBDeviceFamily> deviceFamilies;
	@XmlElementWrapper(name = "deviceTypes")
	@XmlElement(name = "deviceType")
	public List<JAXBDeviceType> deviceTypes;

	@Override
	public List<FunctionalItemDefinition> getFunctionalItemDefinitions() {
		// A fresh copy per call, so adding or removing entries in the returned list leaves the
		// bound field untouched.
		return functionalItemDefinitions == null ? null : new ArrayList<FunctionalItemDefinition>(functionalItemDefinitions);
	}

	@Override
	public List<DeviceClassDefinition> getDeviceClassDefinitions() {
		return deviceClassDefinitions == null ? null : new ArrayList<DeviceClassDefinition>(deviceClassDefinitions);
	}

	@Override
	public List<DeviceFamily> getDeviceFamilies() {
		return deviceFamilies == null ? null : new ArrayList<DeviceFamily>(deviceFamilies);
	}

	@Override
	public List<DeviceType> getDeviceTypes() {
		return deviceTypes == null ? null : new ArrayList<DeviceType>(deviceTypes);
	}

}
