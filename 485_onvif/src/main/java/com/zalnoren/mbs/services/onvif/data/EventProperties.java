package com.zalnoren.mbs.services.onvif.data;

import java.util.List;
import java.util.Map;

/**
 * Provide information about the NotificationTopics supported. The property element contains
 * information about the supported initial value request methods.
 */
public interface EventProperties {

	/**
	 * Return the topicNamespaceLocations included in this filter values.
	 *
	 * @return URL Collection of topic namespace locations, empty if there are not
	 *         any.
	 */
	List<String> getTopicNamespaceLocations();

	/**
	 * Return topicSet included in this filter values. The topic set contain the
	 * supported topics.
	 *
	 * @return topic set
	 */
	Map<String, MessageDescription> getTopicSet();

	/**
	 * Returns a set of Topics that are valid for the Notification Producer.
	 *
	 * @return true if all topics are present in topic set, false - if the topic set
	 *         is empty
	 */
	boolean isFixedTopicSet();

	/**
	 * Return the dialects included in this filter values. The dialects describe the
	 * syntax of a filter expression.
	 *
	 * @return dialects that describe the syntax
	 */
	List<String> getTopicExpressionDialects();

	/**
	 * Return the dialects included in this filter values. The dialects describe the
	 * syntax of a filter expression.
	 *
	 * @return dialects that describe the syntax
	 */
	List<String> getMessageContentFilterDialects();

	/**
	 * Return the dialects included in this filter values. The dialects describe the
	 * syntax of a filter expression.
	 *
	 * @return dialects that describe the syntax
	 */
	List<String> getProducerPropertiesFilterDialects();

	/**
	 * Return the MessageContentSchemaLocations included in this filter values.
	 *
	 * @return URL Collection of MessageContentSchemaLocations, empty if there are
	 *         not any.
	 */
	List<String> getMessageContentSchemaLocations();
}
