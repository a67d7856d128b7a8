/*
 * Builds metatype attribute lists for the per-tag and per-class configurations. Each list ends
 * with the two switches under placeholder ids "1" and "2" and is sorted by ID.
 */
package com.zalnoren.mbs.impl.services.zwave.util.loggerv2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import org.osgi.service.metatype.AttributeDefinition;

public class LogBundleInfoUtil {

	static ArrayList<AttributeDefinition> getTagsAttributeDef(Map<String, String> tags) {
		ArrayList<AttributeDefinition> definitions = new ArrayList<AttributeDefinition>();
		for (Map.Entry<String, String> entry : tags.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();

			// The tag key serves as both ID and name, and its human-readable text becomes the
			// description.
			definitions.add(new ObjectClassDef.AttrDefEx(key, value, key));
		}
		definitions.add(new ObjectClassDef.AttrDefEx("1",
				"Enables the debugging. To enable debug at all you need to have this and one or more of the others set to true"
				, "Enable debug."));
		definitions.add(new ObjectClassDef.AttrDefEx("2", "Print all debug.", "Enable debug to be printed in the console"));
		// String order puts digits before letters. For example, "zz", "ab", "1", "2" sort to "1",
		// "2", "ab", "zz".
		Collections.sort(definitions, new Comparator<AttributeDefinition>() {
			public int compare(AttributeDefinition a1, AttributeDefinition a2) {
				return a1.getID().compareTo(a2.getID());
			}
		});
		return definitions;
	}

	static ArrayList<AttributeDefinition> getClassAttributeDef(Map<String, String[]> meta) {
		ArrayList<AttributeDefinition> definitions = new ArrayList<AttributeDefinition>();
		for (String key : meta.keySet()) {
			// Each class name from meta becomes one attribute.
			definitions.add(new ObjectClassDef.AttrDef(key));
		}
		definitions.add(new ObjectClassDef.AttrDefEx("1",
				"Enables the debugging. To enable debug at all you need to have this and one or more of the others set to true"
				, "Enable debug."));
		definitions.add(new ObjectClassDef.AttrDefEx("2", "Print all debug.", "Enable debug to be printed in the console"));
		// Uses the same ordering as the tag list, so the switches come first when every class name
		// compares greater than "2".
		Collections.sort(definitions, new Comparator<AttributeDefinition>() {
			public int compare(AttributeDefinition a1, AttributeDefinition a2) {
				return a1.getID().compareTo(a2.getID());
			}
		});
		return definitions;
	}

	/**
	 * Returns false for any class.
	 */
	public boolean isEnabled(Class<?> cl) {
		return false;
	}
}
