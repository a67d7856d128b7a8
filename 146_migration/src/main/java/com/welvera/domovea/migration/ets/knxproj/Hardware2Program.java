/*
 * Binds a Hardware2Program element by Id and Name, with a single ApplicationProgramRef child.
 */
package com.welvera.domovea.migration.ets.knxproj;

import javax.xml.bind.annotation.XmlElement;

public class Hardware2Program extends AbstractJAXBIdName {

	@XmlElement(name = "ApplicationProgramRef")
	private ApplicationProgramRef applicationProgramRef;

	public ApplicationProgramRef getApplicationProgramRef() {
		return applicationProgramRef;
	}

}
