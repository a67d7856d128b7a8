/*
 * Condition attributes shared by When and ValueIf elements: a required parameter instance
 * reference, a canBeNull flag that defaults to false, and an optional equals value.
 */
package com.welvera.domovea.mapping.ets;

import javax.xml.bind.annotation.XmlAttribute;

public abstract class AbstractIf {

	@XmlAttribute(name = "parameterInstanceRefId", required = true)
	private int parameterInstanceRefId;

	@XmlAttribute(name = "canBeNull")
	private boolean canBeNull = false;

	@XmlAttribute(name = "equals")
	private Integer equals;

	public int getParameterInstanceRefId() {
		return parameterInstanceRefId;
	}

	public boolean canBeNull() {
		return canBeNull;
	}

	public Integer getEquals() {
		return equals;
	}

}
