/*
 * JAXB binding for a Topology element: one GroupAddresses child, Area elements read directly,
 * BuildingPart items inside a Buildings wrapper and Space items inside a Locations wrapper. List
 * getters return through ObjectUtils.clone.
 */
package com.welvera.domovea.migration.ets.knxproj;

import com.welvera.domovea.utils.ObjectUtils;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class Topology {
	@XmlElement(name = "GroupAddresses")
	private GroupAddresses groupAddresses;
	/**
	 * Area has no wrapper, so every direct Area child of the topology element lands in this list.
	 */
	@XmlElement(name = "Area")
	private List<Area> areas;
	@XmlElementWrapper(name = "Buildings")
	@XmlElement(name = "BuildingPart")
	private List<BuildingPart> buildingParts;
	@XmlElementWrapper(name = "Locations")
	@XmlElement(name = "Space")
	private List<Space> spaces;

	public GroupAddresses getGroupAddresses() {
		return groupAddresses;
	}

	public List<Area> getAreas() {
		return ObjectUtils.clone(areas);
	}

	public List<BuildingPart> getBuildingParts() {
		return ObjectUtils.clone(buildingParts);
	}

	public List<Space> getSpaces() {
		return ObjectUtils.clone(spaces);
	}
}
