package com.welvera.domovea.mapping.info.impl;

import com.welvera.domovea.mapping.info.ItemInfoV2;
import com.welvera.domovea.mapping.v1.ItemLocalizationMapping;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The description of an item in the V2 form: its type and its string properties. A property set to null is
 * removed. The localized properties (the item's name and description, plus what subclasses add) are
 * translated through the localization mappings: a value equal to a mapping's V1 text becomes its V2 text.
 */
public class ItemInfoV2Impl implements ItemInfoV2 {
	private String type;
	private final Map<String, String> properties = new LinkedHashMap<>();

	public String getType() {
		return type;
	}

	public void setType(String newType) {
		this.type = newType;
	}

	/**
	 * A null value removes the property, so values set through here are never null.
	 */
	public void setProperty(String name, String value) {
		if (value == null) {
			properties.remove(name);
		} else {
			properties.put(name, value);
		}
	}

	public void removeProperty(String property) {
		properties.remove(property);
	}

	public String getProperty(String name) {
		return properties.get(name);
	}

	/**
	 * The live map, not a copy: changes made to it change this item.
	 */
	public Map<String, String> getProperties() {
		return properties;
	}

	/**
	 * @return the names of the properties whose values are localized (a new list, which subclasses add to)
	 */
	protected List<String> getLocalizedPropertyNames() {
		List<String> names = new ArrayList<>();
		names.add("itemName");
		names.add("itemDescription");
		return names;
	}

	/**
	 * For each localized property, the first mapping whose V1 text equals the value and whose V2
	 * is set wins. For example, itemName "Salon" with mappings Salon→null and Salon→"Living room"
	 * becomes "Living room". Properties without a match keep their value, and a null list changes
	 * nothing.
	 */
	void fixePropertiesWithLocalizations(List<ItemLocalizationMapping> localizations) {
		if (localizations == null) {
			return;
		}
		for (String name : getLocalizedPropertyNames()) {
			String value = properties.get(name);
			if (value != null) {
				for (ItemLocalizationMapping localization : localizations) {
					if (value.equals(localization.getV1()) && localization.getV2() != null) {
						properties.put(name, localization.getV2());
						break;
					}
				}
			}
		}
	}
}
