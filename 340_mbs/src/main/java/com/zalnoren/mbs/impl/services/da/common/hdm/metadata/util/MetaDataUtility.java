/*
 * Converts a metatype ObjectClassDefinition into a map from attribute ID to a read-only map. Each
 * map holds the description, any extended properties, and an "enum" map from option label to
 * option value. getStringStringMetaData narrows one such map to its String-valued entries.
 */
package com.zalnoren.mbs.impl.services.da.common.hdm.metadata.util;

import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.welnetra.services.metatype.AttributeDefinitionEx;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

public final class MetaDataUtility {

	private MetaDataUtility() {
	}
	
	public static HashMap<String, Map<String, Object>> getMetaData(ObjectClassDefinition ocd) {
		AttributeDefinition[] attributes = ocd.getAttributeDefinitions(ObjectClassDefinition.ALL);
		// No attribute definitions yields null rather than an empty map.
		if(attributes == null) {
			return null;
		}
		int size = attributes.length;
		HashMap<String, Map<String, Object>> result = new HashMap<String, Map<String,Object>>(size, 1F);
		for (int i = 0; i < size; i++) {
			HashMap<String, Object> attributeData = new HashMap<String, Object>(10, 1F);
			attributeData.put("description", attributes[i].getDescription()); //$NON-NLS-1$
			// Extended properties are copied after the description, so a "description" property
			// replaces it.
			if(attributes[i] instanceof AttributeDefinitionEx) {
				Dictionary<String, Object> properties = ((AttributeDefinitionEx) attributes[i]).getProperties();
				copy(properties, attributeData);
			}
			HashMap<String, String> enm = getEnum(attributes[i]);
			if(enm != null) {
				// Put last, so it overrides any "enum" entry copied from the extended properties.
				attributeData.put("enum", Collections.unmodifiableMap(enm));
			}
			// If two attributes share an ID, the later one wins.
			result.put(attributes[i].getID(), Collections.unmodifiableMap(attributeData));
		}
		return result;
	}
	
	private static void copy(Dictionary<String, Object> properties, Map<String, Object> metadata) {
		if(properties == null) {
			return;
		}
		for(Enumeration<String> en = properties.keys(); en.hasMoreElements(); ) {
			String key = en.nextElement();
			metadata.put(key, properties.get(key));
		}
	}
	
	/**
	 * Maps label to value, using the value when its label is missing. For values {"1","2"} and
	 * labels {"On"} the result is {"On"="1", "2"="2"}, and a repeated label keeps the later value.
	 */
	private static HashMap<String, String> getEnum(AttributeDefinition attribute) {
		String[] values = attribute.getOptionValues();
		if(values == null) {
			return null;
		}
		String[] labels = attribute.getOptionLabels();
		int size = values.length;
		HashMap<String, String> map = new HashMap<String, String>(size, 1F);
		for (int i = 0; i < size; i++) {
			String label = (labels == null || i >= labels.length || labels[i] == null) ? values[i] : labels[i];
			map.put(label, values[i]);
		}
		return map;
	}
	
	/**
	 * Values that are not Strings, such as the enum map, are dropped, and null input gives null.
	 */
	public static HashMap<String, String> getStringStringMetaData(Map<String, Object> data) {
		if(data == null) {
			return null;
		}
		HashMap<String, String> result = new HashMap<String, String>(data.size(), 1F);
		for(Map.Entry<String, Object> entry : data.entrySet()) {
			Object value = entry.getValue();
			if(value instanceof String) {
				result.put(entry.getKey(), (String)value);
			}
		}
		return result;	
	}
}
