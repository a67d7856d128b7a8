/*
 * Holds event-service properties fixed at construction: a map from strings to MessageDescription
 * values, a fixed-topic-set flag, and six lists of strings. The constructor wraps each collection
 * in an unmodifiable view, so the getters hand out read-only views that cannot be changed through
 * them. Later changes made to the original collections still show through those views.
 */
package com.zalnoren.mbs.impl.services.onvif.data;

import com.zalnoren.mbs.services.onvif.data.EventProperties;
import com.zalnoren.mbs.services.onvif.data.MessageDescription;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link EventProperties}.
 */
public class EventPropertiesImpl implements EventProperties {

	private List<String> topicNamespaceLocations;
	private Map<String, MessageDescription> topicSet;
	private boolean fixedTopicSet;
	private List<String> topicExpressionDialects;
	private List<String> messageContentFilterDialects;
	private List<String> producerPropertiesFilterDialects;
	private List<String> messageContentSchemaLocations;

	public EventPropertiesImpl(List<String> topicNamespaceLocations, Map<String, MessageDescription> topicSet, boolean fixedTopicSet, List<String> topicExpressionDialects, List<String> messageContentFilterDialects, List<String> producerPropertiesFilterDialects, List<String> messageContentSchemaLocations) {
		// Each collection argument must be non-null, because Collections.unmodifiableList and
		// unmodifiableMap throw NullPointerException on null; pass an empty list or map for absent
		// data.
		this.topicNamespaceLocations = Collections.unmodifiableList(topicNamespaceLocations);
		this.topicSet = Collections.unmodifiableMap(topicSet);
		this.fixedTopicSet = fixedTopicSet;
		this.topicExpressionDialects = Collections.unmodifiableList(topicExpressionDialects);
		this.messageContentFilterDialects = Collections.unmodifiableList(messageContentFilterDialects);
		this.producerPropertiesFilterDialects = Collections.unmodifiableList(producerPropertiesFilterDialects);
		this.messageContentSchemaLocations = Collections.unmodifiableList(messageContentSchemaLocations);
	}
	
	public List<String> getTopicNamespaceLocations() {
		return topicNamespaceLocations;
	}

	@Override
	public Map<String, MessageDescription> getTopicSet() {
		// Calling put or remove on the returned map throws UnsupportedOperationException.
		return topicSet;
	}

	@Override
	public boolean isFixedTopicSet() {
		return fixedTopicSet;
	}

	public List<String> getTopicExpressionDialects() {
		return topicExpressionDialects;
	}

	public List<String> getMessageContentFilterDialects() {
		return messageContentFilterDialects;
	}

	public List<String> getProducerPropertiesFilterDialects() {
		return producerPropertiesFilterDialects;
	}

	public List<String> getMessageContentSchemaLocations() {
		return messageContentSchemaLocations;
	}



}
