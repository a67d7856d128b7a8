/*
 * JAXB bean for one event, which can also be the root element of a document. Because it extends
 * BasicResource, the inherited href element is written along with the topic and the properties.
 */
package com.zalnoren.mbs.services.rest.re.events;

import com.zalnoren.mbs.services.rest.BasicResource;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One event delivered to a subscription: its topic and its properties.
 *
 * @see EventResourceFields
 */
@XmlType(name = "event")
@XmlRootElement(name = "event")
public class EventResource extends BasicResource {

	private String topic;
	/**
	 * Kept as given; its element is optional, while topic is marked required.
	 */
	private Map<String, Object> properties;

	@XmlElement(name = EventResourceFields.TOPIC, required = true)
	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	@XmlElement(name = EventResourceFields.PROPERTIES, required = false)
	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}
}
