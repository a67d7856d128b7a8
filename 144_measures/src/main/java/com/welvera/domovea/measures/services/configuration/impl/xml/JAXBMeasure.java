/*
 * JAXB binding for a measure element. Its type attribute and param children are unmarshalled into
 * public fields, and getCreationProperties flattens them into one string map.
 */
package com.welvera.domovea.measures.services.configuration.impl.xml;

import com.welvera.domovea.measures.configuration.xml.MeasureConfiguration;
import com.welvera.domovea.measures.configuration.xml.Param;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "measure")
public class JAXBMeasure implements MeasureConfiguration {

	@XmlAttribute(name = "type")
	public String type;

	@XmlElement(name = "param")
	public List<JAXBParam> params;

	public String getMeasureType() {
		return type;
	}

	public List<Param> getParams() {
		// Null when no param element was present; otherwise a new list copy.
		return params == null ? null : new ArrayList<Param>(params);
	}

	@Override
	public Map<String, String> getCreationProperties() {
		Map<String, String> creationProperties = new HashMap<String, String>();

		// Params are put after measureType, so a param whose key is measureType replaces the type,
		// and when keys repeat the last param wins.
		creationProperties.put("measureType", type);

		if (params != null) {
			for (final JAXBParam p : params) {
				creationProperties.put(p.getKey(), p.getValue());
			}
		}

		return creationProperties;
	}

}
