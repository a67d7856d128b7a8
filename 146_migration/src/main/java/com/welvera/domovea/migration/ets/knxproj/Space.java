/*
 * Recursive JAXB binding in which nested Space children form a tree; getChildren exposes that same
 * list to the generic AbstractJAXBBuildingPartOrSpace type so tree walks descend into subspaces.
 */
package com.welvera.domovea.migration.ets.knxproj;

import com.welvera.domovea.utils.ObjectUtils;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class Space extends AbstractJAXBBuildingPartOrSpace<Space> {
	@XmlElement(name = "Space")
	private List<Space> spaces;

	public List<Space> getSpaces() {
		return ObjectUtils.clone(spaces);
	}

	@Override
	public List<Space> getChildren() {
		return getSpaces();
	}

}
