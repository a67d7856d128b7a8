/*
 * Reports three optional transport flags, each a Boolean bound to its own element, so a device
 * response may leave any of them null by leaving out the element.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's RealTimeStreamingCapabilities element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "RealTimeStreamingCapabilities")
public class RealTimeStreamingCapabilities {

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "RTPMulticast")
  protected Boolean rtpMulticast;

  /**
   * The element name contains underscores while the field and accessors drop them, so a rename
   * must keep the annotation's name value or the XML changes.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "RTP_RTSP_TCP")
  protected Boolean rtprtsptcp;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "RTP_TCP")
  protected Boolean rtptcp;

  public Boolean isRTPMulticast() {
    return rtpMulticast;
  }

  public void setRTPMulticast(Boolean value) {
    rtpMulticast = value;
  }

  public Boolean isRTPRTSPTCP() {
    return rtprtsptcp;
  }

  public void setRTPRTSPTCP(Boolean value) {
    rtprtsptcp = value;
  }

  public Boolean isRTPTCP() {
    return rtptcp;
  }

  public void setRTPTCP(Boolean value) {
    rtptcp = value;
  }
}
