/*
 * Immutable description of one message kind: three ItemListDescription parts (source, key and
 * data) plus a flag marking whether the message relates to a property. EventProperties maps each
 * topic to one of these.
 */
package com.zalnoren.mbs.services.onvif.da.items.events;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;

import org.osgi.annotation.versioning.ProviderType;

@Version("1.0.0")
@ProviderType
public final class MessageDescription {
	
	private final ItemListDescription source;
	private final ItemListDescription key;
	private final ItemListDescription data;
	/**
	 * True when the described message relates to a property, per the getter's description; nothing
	 * here derives or checks it.
	 */
	private final boolean property;
	
	/**
	 * Arguments are stored as given, so any of the three parts is null if the caller passes null.
	 */
	@Constructor({"source", "key", "data", "property"})
	public MessageDescription(
			ItemListDescription source,
			ItemListDescription key,
			ItemListDescription data,
			boolean property) {
		this.source = source;
		this.key = key;
		this.data = data;
		this.property = property;
	}
	
	@Description("The set of tokens identify the component, which is responsible for the producing the message.")
	public ItemListDescription getSource() {
		return this.source;
	}
	
	@Description("Describes optional message payload parameters that may be used as key.")
	public ItemListDescription getKey() {
		return this.key;
	}
	
	@Description("Describes the payload of the message.")
	public ItemListDescription getData() {
		return this.data;
	}
	
	@Description("Must be set to true when the described Message relates to a property.")
	public boolean isProperty() {
		return this.property;
	}
	
}
