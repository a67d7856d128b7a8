/*
 * Binds one installation: its topology, its group address tree, and the building parts and
 * locations trees.
 */
package com.welvera.domovea.migration.ets.knxproj;

import com.welvera.domovea.utils.ObjectUtils;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class Installation {

	@XmlElement(name = "Topology")
	private Topology topology;

	@XmlElement(name = "GroupAddresses")
	private GroupAddresses groupAddresses;

	/**
	 * BuildingPart elements sit inside a Buildings container, and Space elements inside a
	 * Locations container. The containers only group them, so each list holds the top-level nodes
	 * directly.
	 */
	@XmlElementWrapper(name = "Buildings")
	@XmlElement(name = "BuildingPart")
	private List<BuildingPart> buildingParts;

	@XmlElementWrapper(name = "Locations")
	@XmlElement(name = "Space")
	private List<Space> spaces;

	public Topology getTopology() {
		return topology;
	}

	public GroupAddresses getGroupAddresses() {
		return groupAddresses;
	}

	public List<BuildingPart> getBuildingParts() {
		return ObjectUtils.clone(buildingParts);
	}

	public List<Space> getSpaces() {
		return ObjectUtils.clone(spaces);
	}

}
