/*
 * Lists the streaming transport options a device reports as five optional Boolean flags in a
 * nested type. JAXB binds the fields directly, and each accessor pair only reads or replaces one
 * wrapper reference.
 */
package org.pellatec.ver10.media.wsdl;

import org.pellatec.ver10.schema.*;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's StreamingCapabilities element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "StreamingCapabilities")
public class StreamingCapabilities {

  @XmlElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "NoRTSPStreaming")
  protected Boolean noRTSPStreaming;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "NonAggregateControl")
  protected Boolean nonAggregateControl;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "RTPMulticast")
  protected Boolean rtpMulticast;

  /**
   * The element names RTP_RTSP_TCP and RTP_TCP contain underscores, while the fields and accessors
   * drop them. JAXB matches the annotation names, so the fields can be renamed without altering
   * the XML.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "RTP_RTSP_TCP")
  protected Boolean rtprtsptcp;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "RTP_TCP")
  protected Boolean rtptcp;

  public Boolean isNoRTSPStreaming() {
    return noRTSPStreaming;
  }

  public void setNoRTSPStreaming(Boolean value) {
    noRTSPStreaming = value;
  }

  public Boolean isNonAggregateControl() {
    return nonAggregateControl;
  }

  public void setNonAggregateControl(Boolean value) {
    nonAggregateControl = value;
  }

  /**
   * Returns null when the RTPMulticast element was absent, so a bare if on the result throws
   * NullPointerException rather than treating the option as unsupported.
   */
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
