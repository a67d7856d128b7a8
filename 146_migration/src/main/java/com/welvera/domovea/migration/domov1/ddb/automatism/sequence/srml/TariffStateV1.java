/*
 * Maps the tariffId and SubscriptionId integer attributes of a TariffAction element; an absent
 * attribute leaves its field at 0.
 */
package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "TariffAction")
public class TariffStateV1 {

	@XmlAttribute(name = "tariffId")
	private int tariffId;
	
	/**
	 * XML names are case-sensitive, so only SubscriptionId with a capital S matches.
	 */
	@XmlAttribute(name = "SubscriptionId")
	private int subcriptionId;

	public int getTariffId() {
		return this.tariffId;
	}
	
	public int getSubcriptionId() {
		return this.subcriptionId;
	}
}
