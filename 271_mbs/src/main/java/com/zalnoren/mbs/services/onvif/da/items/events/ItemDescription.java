/*
 * Immutable holder of three strings (name, namespace URI and type) that describe one item; the
 * Constructor annotation lists the parameter names in constructor order.
 */
package com.zalnoren.mbs.services.onvif.da.items.events;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;

import org.osgi.annotation.versioning.ProviderType;

@Version("1.0.0")
@ProviderType
public final class ItemDescription {
	
	private final String name;
	private final String namespaceUri;
	private final String type;
	
	/**
	 * Stores the arguments as given without checks, so null values pass through to the getters;
	 * the annotation's name order must match the parameter order.
	 */
	@Constructor({"name", "namespaceUri", "type"})
	public ItemDescription(
			String name, 
			String namespaceUri, 
			String type) {
		
		this.name = name;
		this.namespaceUri = namespaceUri;
		this.type = type;
	}
	
	@Description("The name of the item.")
	public String getName() {
		return this.name;
	}
	
	@Description("The namespace URI of the type.")
	public String getNamespaceUri() {
		return this.namespaceUri;
	}
	
	@Description("The type of the item.")
	public String getType() {
		return this.type;
	}
	
}
