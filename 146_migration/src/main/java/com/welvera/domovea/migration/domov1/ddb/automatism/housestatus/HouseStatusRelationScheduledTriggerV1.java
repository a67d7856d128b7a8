/*
 * Link record that pairs a house status id with the scheduledtriggerid inherited from its base
 * class.
 */
package com.welvera.domovea.migration.domov1.ddb.automatism.housestatus;

import com.welvera.domovea.migration.domov1.ddb.automatism.AbstractElementRelationScheduledTriggerV1;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="housestatusrscheduledtrigger")
public class HouseStatusRelationScheduledTriggerV1 extends AbstractElementRelationScheduledTriggerV1 {

	/**
	 * This id is an int while the inherited scheduledTriggerId is a String; a missing element
	 * reads as 0.
	 */
	@XmlElement(name="housestatusid")
	private int houseStatusId;
	
	public int getHouseStatusId() {
		return houseStatusId;
	}

}
