/*
 * Groups item descriptions into two maps, simple items and element items, each keyed by string;
 * MessageDescription uses it for its source, key and data parts.
 */
package com.zalnoren.mbs.services.onvif.da.items.events;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Map;

import org.osgi.annotation.versioning.ProviderType;

@Version("1.0.0")
@ProviderType
public final class ItemListDescription {
	
	private final Map<String, ItemDescription> simpleItemDescriptions;
	private final Map<String, ItemDescription> elementItemDescriptions;
	
	/**
	 * Keeps the map references it receives without copying or checking them, so later changes by
	 * the caller show through the getters and null maps are returned as null.
	 */
	@Constructor({"simpleItemDescriptions", "elementItemDescriptions"})
	public ItemListDescription(
			Map<String, ItemDescription> simpleItemDescriptions, 
			Map<String, ItemDescription> elementItemDescriptions) {
		this.simpleItemDescriptions = simpleItemDescriptions;
		this.elementItemDescriptions = elementItemDescriptions;
	}
	
	@Description("Description of a simple item.")
	public Map<String, ItemDescription> getSimpleItemDescriptions() {
		return this.simpleItemDescriptions;
	}
	
	@Description("Description of a complex type.")
	public Map<String, ItemDescription> getElementItemDescriptions() {
		return this.elementItemDescriptions;
	}
	
}
