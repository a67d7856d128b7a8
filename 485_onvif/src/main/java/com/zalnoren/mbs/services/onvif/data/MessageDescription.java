/*
 * Describes one topic's message as source, key and data item lists plus a property flag;
 * EventProperties.getTopicSet maps topics to these.
 */
package com.zalnoren.mbs.services.onvif.data;

public final class MessageDescription {

	private final ItemListDescription source;
	private final ItemListDescription key;
	private final ItemListDescription data;
	private final boolean property;

	public ItemListDescription getSource() {
		return source;
	}

	public ItemListDescription getKey() {
		return key;
	}

	public ItemListDescription getData() {
		return data;
	}

	public boolean isProperty() {
		return property;
	}

	/**
	 * All four values are stored as given, with no null checks.
	 */
	public MessageDescription(ItemListDescription source, ItemListDescription key, ItemListDescription data, boolean property) {
		this.source = source;
		this.key = key;
		this.data = data;
		this.property = property;
	}
}
