/*
 * Adds a FunctionText attribute to the Id, RefId and Tag binding.
 */
package com.welvera.domovea.migration.ets.knxproj;

import javax.xml.bind.annotation.XmlAttribute;

public class ComObjectRef extends AbstractJAXBIdRef {

	@XmlAttribute(name = "FunctionText")
	private String functionText;

	public String getFunctionText() {
		return functionText;
	}

}
