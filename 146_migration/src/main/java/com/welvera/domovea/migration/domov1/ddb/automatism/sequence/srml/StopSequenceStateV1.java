/*
 * Reads the executeErrorActions flag of a StopSequenceAction element.
 */
package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "StopSequenceAction")
public class StopSequenceStateV1 {

	@XmlAttribute(name = "executeErrorActions")
	private String executeErrorActions;
	
	/**
	 * Only "true", in any letter case, gives true; a missing attribute or any other text gives
	 * false.
	 */
	public boolean executeErrorActions() {
		return Boolean.parseBoolean(this.executeErrorActions);
	}
}
