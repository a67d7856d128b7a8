/*
 * JAXB root binding for a measuresConfigurationExtender document, holding two wrapped lists:
 * per-device configurations and subscription configurations. Each getter copies its bound list
 * into a list typed by the interface, and returns null rather than an empty list when the wrapper
 * element is absent.
 */
package com.welvera.domovea.measures.services.configuration.impl.xml;

import com.welvera.domovea.measures.configuration.xml.MeasuresConfigurationExtender;
import com.welvera.domovea.measures.configuration.xml.MeasuresDeviceConfiguration;
import com.welvera.domovea.measures.configuration.xml.SubscriptionConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "measuresConfigurationExtender")
public class JAXBMeasuresConfigurationExtender implements MeasuresConfigurationExtender {

	/**
	 * The wrapper is measuresDeviceConfiguration and each child is measureDeviceConfiguration,
	 * with the singular name.
	 */
	@XmlElementWrapper(name = "measuresDeviceConfiguration")
	@XmlElement(name = "measureDeviceConfiguration")
	public List<JAXBMeasuresDeviceConfiguration> measuresDeviceConfiguration;

	@XmlElementWrapper(name = "subscriptionsConfiguration")
	@XmlElement(name = "subscriptionConfiguration")
	public List<JAXBSubscriptionConfiguration> subscriptionsConfiguration;

	public List<MeasuresDeviceConfiguration> getMeasuresDeviceConfiguration() {
		// Stays null when the field is null, so callers must check for null before iterating.
		List<MeasuresDeviceConfiguration> list = null;

		if (measuresDeviceConfiguration != null) {
			list = new ArrayList<MeasuresDeviceConfiguration>(measuresDeviceConfiguration);
		}

		return list;
	}

	public List<SubscriptionConfiguration> getSubscriptionsConfiguration() {
		List<SubscriptionConfiguration> list = null;

		if (subscriptionsConfiguration != null) {
			list = new ArrayList<SubscriptionConfiguration>(subscriptionsConfiguration);
		}

		return list;
	}

}
