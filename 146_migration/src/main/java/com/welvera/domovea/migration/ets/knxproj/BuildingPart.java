/*
 * Building-tree node whose children are nested BuildingPart elements. getChildren delegates to
 * getBuildingParts, so generic tree walkers and direct callers get the same list.
 */
package com.welvera.domovea.migration.ets.knxproj;

import com.welvera.domovea.utils.ObjectUtils;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class BuildingPart extends AbstractJAXBBuildingPartOrSpace<BuildingPart> {

	@XmlElement(name = "BuildingPart")
	private List<BuildingPart> buildingParts;

	public List<BuildingPart> getBuildingParts() {
		return ObjectUtils.clone(buildingParts);
	}

	@Override
	public List<BuildingPart> getChildren() {
		return getBuildingParts();
	}

}
