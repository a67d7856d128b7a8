/*
 * JAXB base for building-tree nodes that adds a Type attribute and DeviceInstanceRef children to
 * the id, name and description attributes. The self-bounded type parameter lets getChildren return
 * the concrete subclass without casts.
 */
package com.welvera.domovea.migration.ets.knxproj;

import com.welvera.domovea.utils.ObjectUtils;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public abstract class AbstractJAXBBuildingPartOrSpace<T extends AbstractJAXBBuildingPartOrSpace<?>>
		extends AbstractJAXBIdNameDescription {

	@XmlAttribute(name = "Type")
	private String type;

	@XmlElement(name = "DeviceInstanceRef")
	private List<DeviceInstanceRef> deviceInstanceRefs;

	public final String getType() {
		return type;
	}

	public final List<DeviceInstanceRef> getDeviceInstanceRefs() {
		return ObjectUtils.clone(deviceInstanceRefs);
	}

	/**
	 * Each subclass returns its own nested node list; BuildingPart, for example, returns
	 * getBuildingParts().
	 */
	public abstract List<T> getChildren();

}
