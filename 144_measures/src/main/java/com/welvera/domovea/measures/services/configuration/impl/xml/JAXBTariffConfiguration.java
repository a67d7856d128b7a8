/*
 * JAXB fills the id, localizedName and cost fields from a tariff element's attributes.
 * getTariffCreateProperties turns these fields into a string property map for a given
 * subscription.
 */
package com.welvera.domovea.measures.services.configuration.impl.xml;

import com.welvera.domovea.measures.configuration.xml.TariffConfiguration;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * One tariff of a subscription template, taken from the attributes of a tariffConfiguration element.
 */
public class JAXBTariffConfiguration implements TariffConfiguration {

	@XmlAttribute(name = "id")
	public Integer id;

	@XmlAttribute(name = "localizedName")
	public String localizedName;

	@XmlAttribute(name = "cost")
	public Double cost;

	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public String getName() {
		return localizedName;
	}

	@Override
	public Double getCost() {
		return cost;
	}

	@Override
	public Map<String, String> getTariffCreateProperties(String subscriptionId) {
		// The three fixed keys are always put, so itemName and subscriptionUid are present even
		// when their values are null.
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("measureType", "TARIFF");
		properties.put("itemName", localizedName);
		properties.put("subscriptionUid", subscriptionId);
		// tariffId and currentTariffCost appear only when their attributes were given. For
		// example, id 3 and cost 0.15 add "3" and "0.15".
		if (id != null) {
			properties.put("tariffId", id.toString());
		}
		if (cost != null) {
			properties.put("currentTariffCost", cost.toString());
		}
		return properties;
	}
}
