/*
 * Describes the event features a device reports: a fixed-topic flag, five lists of strings, and
 * two maps excluded from XML binding. JAXB fills the flag and the lists through the fields. JAXB
 * never touches the two maps, which change only through their setters, so anything reading
 * getTopicSet must run after whatever populates it.
 */
package org.pellatec.ver10.events.wsdl;

import java.util.List;
import java.util.Map;
import org.pellatec.ver10.schema.*;
import org.oasis_open.docs.wsn.b_2.*;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's GetEventPropertiesResponse element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/events/wsdl", name = "GetEventPropertiesResponse")
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/events/wsdl", name = "GetEventPropertiesResponse")
public class GetEventPropertiesResponse {

  @XmlElement(namespace = "http://www.pellatec.org/ver10/events/wsdl", name = "FixedTopicSet")
  protected Boolean fixedTopicSet;

  /**
   * Each list field matches a repeated element, so several MessageContentFilterDialect entries
   * unmarshal into one list in document order. The lists have no setters and stay null on a new
   * instance until JAXB assigns them.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/events/wsdl", name = "MessageContentFilterDialect")
  protected List<String> messageContentFilterDialect;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/events/wsdl", name = "MessageContentSchemaLocation")
  protected List<String> messageContentSchemaLocation;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/events/wsdl", name = "ProducerPropertiesFilterDialect")
  protected List<String> producerPropertiesFilterDialect;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/events/wsdl", name = "TopicExpressionDialect")
  protected List<String> topicExpressionDialect;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/events/wsdl", name = "TopicNamespaceLocation")
  protected List<String> topicNamespaceLocation;

  /** Rebuilt from the raw response text, not mapped. */
  @XmlTransient
  protected Map<String,com.zalnoren.mbs.services.onvif.data.MessageDescription> topicSet;

  /**
   * This map is also marked transient, so it is neither read from nor written to XML. It stays
   * null on an unmarshalled instance until setTopicSetNamespaces runs.
   */
  @XmlTransient
  protected Map<String,String> topicSetNamespaces;

  public Boolean isFixedTopicSet() {
    return fixedTopicSet;
  }

  public void setFixedTopicSet(Boolean value) {
    fixedTopicSet = value;
  }

  /**
   * Returns the live list, not a copy, so adding to it changes what a later marshal writes. It
   * returns null when nothing has filled the field.
   */
  public List<String> getMessageContentFilterDialect() {
    return messageContentFilterDialect;
  }

  public List<String> getMessageContentSchemaLocation() {
    return messageContentSchemaLocation;
  }

  public List<String> getProducerPropertiesFilterDialect() {
    return producerPropertiesFilterDialect;
  }

  public List<String> getTopicExpressionDialect() {
    return topicExpressionDialect;
  }

  public List<String> getTopicNamespaceLocation() {
    return topicNamespaceLocation;
  }

  public Map<String,com.zalnoren.mbs.services.onvif.data.MessageDescription> getTopicSet() {
    return topicSet;
  }

  public void setTopicSet(Map<String,com.zalnoren.mbs.services.onvif.data.MessageDescription> value) {
    topicSet = value;
  }

  public Map<String,String> getTopicSetNamespaces() {
    return topicSetNamespaces;
  }

  public void setTopicSetNamespaces(Map<String,String> value) {
    topicSetNamespaces = value;
  }
}
