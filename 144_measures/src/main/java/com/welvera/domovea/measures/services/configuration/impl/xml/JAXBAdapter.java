/*
 * JAXB binding for an adapter element, whose type attribute and nested measure elements land in
 * public fields read through the Adapter getters.
 */
package com.welvera.domovea.measures.services.configuration.impl.xml;

import com.welvera.domovea.measures.configuration.xml.Adapter;
import com.welvera.domovea.measures.configuration.xml.MeasureConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "adapter")
public class JAXBAdapter implements Adapter {

	@XmlAttribute(name = "type")
	public String type;

	@XmlElement(name = "measure")
	public List<JAXBMeasure> measures;

	@Override
	public String getAdapterType() {
		return type;
	}

	@Override
	public List<MeasureConfiguration> getMeasures() {
		// Null when no measure element was present; otherwise a new list, so edits by callers do
		// not touch the bound field.
		return measures == null ? null : new ArrayList<MeasureConfiguration>(measures);
	}

}
