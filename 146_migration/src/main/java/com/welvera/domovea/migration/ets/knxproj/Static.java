/*
 * JAXB binding for a Static block holding three wrapped lists: ComObject items inside
 * ComObjectTable, plus ComObjectRefs and ParameterRefs. Each getter returns its list through
 * ObjectUtils.clone.
 */
package com.welvera.domovea.migration.ets.knxproj;

import com.welvera.domovea.utils.ObjectUtils;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class Static {
	/**
	 * The wrapper name ComObjectTable differs from the item name ComObject, and both must match
	 * the XML for the list to fill; an absent wrapper leaves the field null.
	 */
	@XmlElementWrapper(name = "ComObjectTable")
	@XmlElement(name = "ComObject")
	private List<ComObject> comObjects;
	@XmlElementWrapper(name = "ComObjectRefs")
	@XmlElement(name = "ComObjectRef")
	private List<ComObjectRef> comObjectRefs;
	@XmlElementWrapper(name = "ParameterRefs")
	@XmlElement(name = "ParameterRef")
	private List<ParameterRef> parameterRefs;

	public List<ComObject> getComObjects() {
		return ObjectUtils.clone(comObjects);
	}

	public List<ComObjectRef> getComObjectRefs() {
		return ObjectUtils.clone(comObjectRefs);
	}

	public List<ParameterRef> getParameterRefs() {
		return ObjectUtils.clone(parameterRefs);
	}

}
