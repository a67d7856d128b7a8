/*
 * Holds an item's V1 description in plain mutable fields, plus a HashMap of further properties by
 * name. The getters and setters read and write these fields directly, with no checks, so any field
 * may be null.
 */
package com.welvera.domovea.mapping.info.impl;

import com.welvera.domovea.mapping.info.ItemInfoV1;
import com.welvera.domovea.utils.enums.ExternalSourceEnum;

import java.util.HashMap;
import java.util.Map;

/**
 * The description of an item as the V1 installation held it: its fixed fields and its other properties by
 * name.
 */
public class ItemInfoV1Impl implements ItemInfoV1 {
	private String type;
	private String usage;
	private String location;
	private String name;
	private String description;
	private String externalId;
	private ExternalSourceEnum externalSourceId;
	/**
	 * The map is created with the object and never replaced, so getProperty and setProperty always
	 * have a map to use. A HashMap does not keep insertion order.
	 */
	private Map<String, String> properties = new HashMap<>();

	public String getType() { return type; }
	public void setType(String newType) { this.type = newType; }
	public String getUsage() { return usage; }
	public void setUsage(String newUsage) { this.usage = newUsage; }
	public String getLocation() { return location; }
	public void setLocation(String newLocation) { this.location = newLocation; }
	public String getName() { return name; }
	public void setName(String newName) { this.name = newName; }
	public String getDescription() { return description; }
	public void setDescription(String newDescription) { this.description = newDescription; }
	public String getExternalId() { return externalId; }
	public void setExternalId(String externalId) { this.externalId = externalId; }
	public ExternalSourceEnum getExternalSourceId() { return externalSourceId; }
	public void setExternalSourceId(ExternalSourceEnum externalSourceId) { this.externalSourceId = externalSourceId; }

	/**
	 * Gives null both for an unknown name and for a name that was stored with a null value.
	 */
	public String getProperty(String name) {
		return properties.get(name);
	}

	/**
	 * Replaces any earlier value under the same name. A null value is stored as an entry rather
	 * than removing it.
	 */
	public void setProperty(String name, String value) {
		properties.put(name, value);
	}
}
