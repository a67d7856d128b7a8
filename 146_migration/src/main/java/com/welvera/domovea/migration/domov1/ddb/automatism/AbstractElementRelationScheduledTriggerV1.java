/*
 * Base for link records that tie some element to a scheduled trigger: subclasses inherit the
 * scheduledtriggerid binding and add their own id.
 */
package com.welvera.domovea.migration.domov1.ddb.automatism;

import javax.xml.bind.annotation.XmlElement;

public abstract class AbstractElementRelationScheduledTriggerV1 {

	@XmlElement(name="scheduledtriggerid")
	private String scheduledTriggerId;

	public String getScheduledTriggerId() {
		return scheduledTriggerId;
	}
	
}
