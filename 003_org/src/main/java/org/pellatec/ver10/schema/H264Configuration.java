/*
 * Pairs an int GovLength with an optional H264Profile; unmarshalling maps the profile's element
 * text through the XmlEnumValue names of H264Profile.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's H264Configuration element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "H264Configuration")
public class H264Configuration {

  /**
   * Primitive, so a missing GovLength reads as 0; no range check is applied here.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "GovLength")
  protected int govLength;

  /**
   * Null when the H264Profile element is absent.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "H264Profile")
  protected H264Profile h264Profile;

  public int getGovLength() {
    return govLength;
  }

  public void setGovLength(int value) {
    govLength = value;
  }

  public H264Profile getH264Profile() {
    return h264Profile;
  }

  public void setH264Profile(H264Profile value) {
    h264Profile = value;
  }
}
