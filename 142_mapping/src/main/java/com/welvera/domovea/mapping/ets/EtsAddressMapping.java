/*
 * Binds one EtsAddressMapping element, which links an etsComObject number to a parameter name;
 * isMandatory is false when the attribute is absent, since it is a primitive boolean.
 */
package com.welvera.domovea.mapping.ets;

import javax.xml.bind.annotation.XmlAttribute;

public class EtsAddressMapping {

	@XmlAttribute(name = "etsComObject", required = true)
	private Integer etsComObject;

	@XmlAttribute(name = "parameter", required = true)
	private String parameter;

	@XmlAttribute(name = "isMandatory")
	private boolean isMandatory;

	public Integer getEtsComObject() {
		return etsComObject;
	}

	public String getParameter() {
		return parameter;
	}

	public boolean isMandatory() {
		return isMandatory;
	}

}
