/*
 * JAXB binding for one measureDeviceConfiguration element, where the id attribute gives the device
 * type and the adapter children hold the adapters. hasAdapter, getAdapter and
 * getMeasuresConfiguration all look adapters up by type through getAdapterInternal.
 */
package com.welvera.domovea.measures.services.configuration.impl.xml;

import com.welvera.domovea.measures.configuration.xml.Adapter;
import com.welvera.domovea.measures.configuration.xml.MeasureConfiguration;
import com.welvera.domovea.measures.configuration.xml.MeasuresDeviceConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class JAXBMeasuresDeviceConfiguration implements MeasuresDeviceConfiguration {

	@XmlAttribute(name = "id")
	public String type;

	@XmlElement(name = "adapter")
	public List<JAXBAdapter> adapters;

	@Override
	public String getDeviceType() {
		return type;
	}

	@Override
	public List<Adapter> getAdapters() {
		// Unlike the measure getters, an absent adapter list gives an empty list rather than null.
		return adapters == null ? Collections.<Adapter>emptyList() : new ArrayList<Adapter>(adapters);
	}

	@Override
	public boolean hasAdapter(final String adapter) {
		return getAdapterInternal(adapter) != null;
	}

	@Override
	public List<MeasureConfiguration> getMeasuresConfiguration(final String adapter) {
		// Returns an empty list when no adapter matches.
		final List<MeasureConfiguration> result = new ArrayList<MeasureConfiguration>();

		final Adapter a = getAdapterInternal(adapter);

		if (a != null) {
			result.addAll(a.getMeasures());
		}

		return result;
	}

	public Adapter getAdapter(final String adapter) {
		return getAdapterInternal(adapter);
	}

	private Adapter getAdapterInternal(final String adapter) {
		Adapter result = null;

		if (adapters != null) {
			// The loop does not stop at the first match, so if two adapters share a type, the last
			// one in document order is returned.
			for (final Adapter a : adapters) {
				if (a.getAdapterType().equals(adapter)) {
					result = a;
				}
			}
		}

		return result;
	}

}
