/*
 * Adapts the device layer's event-properties data object into the items-layer EventProperties
 * type. The constructor converts the topic set through a chain of static convert overloads. Each
 * topic's MessageDescription has its source, key and data item lists converted, and each of those
 * maps item names to converted ItemDescription objects. Converted maps are new unmodifiable maps,
 * while the three dialect lists keep the references the source object returned.
 */
package com.zalnoren.mbs.impl.services.onvif.da.provider.events;

import com.zalnoren.mbs.services.onvif.da.items.events.EventProperties;
import com.zalnoren.mbs.services.onvif.da.items.events.ItemListDescription;
import com.zalnoren.mbs.services.onvif.da.items.events.MessageDescription;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class EventPropertiesImpl implements EventProperties {
	private Map<String, MessageDescription> topicSet;

	private boolean fixedTopicSet;

	private List<String> topicExpressionDialects;

	private List<String> messageContentFilterDialects;

	private List<String> producerPropertiesFilterDialects;

	public EventPropertiesImpl(com.zalnoren.mbs.services.onvif.data.EventProperties value) {
		// The lambda resolves to the MessageDescription overload by its parameter type; a null
		// topic set stays null.
		this.topicSet = convert(value.getTopicSet(), v -> convert(v));
		this.fixedTopicSet = value.isFixedTopicSet();
		this.topicExpressionDialects = value.getTopicExpressionDialects();
		this.messageContentFilterDialects = value.getMessageContentFilterDialects();
		this.producerPropertiesFilterDialects = value.getProducerPropertiesFilterDialects();
	}

	@Override
	public Map<String, MessageDescription> getTopicSet() {
		return topicSet;
	}

	@Override
	public boolean isFixedTopicSet() {
		return fixedTopicSet;
	}

	@Override
	public List<String> getTopicExpressionDialects() {
		return topicExpressionDialects;
	}

	@Override
	public List<String> getMessageContentFilterDialects() {
		return messageContentFilterDialects;
	}

	@Override
	public List<String> getProducerPropertiesFilterDialects() {
		return producerPropertiesFilterDialects;
	}

	private static final MessageDescription convert(com.zalnoren.mbs.services.onvif.data.MessageDescription value) {
		return new MessageDescription(convert(value.getSource()), convert(value.getKey()), convert(value.getData()),
				value.isProperty());
	}

	/**
	 * Source, key and data descriptions may each be absent, so null passes through as null instead
	 * of reaching the map conversion.
	 */
	private static final ItemListDescription convert(com.zalnoren.mbs.services.onvif.data.ItemListDescription value) {
		if (value == null) {
			return null;
		}
		return new ItemListDescription(convert(value.getSimpleItemDescriptions(), v -> convert(v)),
				convert(value.getElementItemDescriptions(), v -> convert(v)));
	}

	private static final com.zalnoren.mbs.services.onvif.da.items.events.ItemDescription convert(
			com.zalnoren.mbs.services.onvif.data.ItemDescription value) {
		return new com.zalnoren.mbs.services.onvif.da.items.events.ItemDescription(value.getName(),
				value.getNamespaceUri(), value.getType());
	}

	/**
	 * Builds a new HashMap by applying converter to every value under its original key and returns
	 * it read-only, so callers cannot alter the stored topic set. A null map returns null, and an
	 * empty one gives an empty read-only map.
	 */
	private static final <T, R> Map<String, R> convert(Map<String, T> value, Function<T, R> converter) {
		if (value == null) {
			return null;
		} else {
			Map<String, R> res = new HashMap<>();
			value.forEach((k, v) -> res.put(k, converter.apply(v)));
			return Collections.unmodifiableMap(res);
		}
	}

}
