/*
 * Holds a GovLength integer and an Mpeg4Profile value, both mapped by JAXB through the fields.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's Mpeg4Configuration element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "Mpeg4Configuration")
public class Mpeg4Configuration {

  /**
   * A primitive int, so a missing GovLength element leaves 0, which cannot be told apart from an
   * explicit 0.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "GovLength")
  protected int govLength;

  /**
   * Null when the element is absent; its wire text is one of Mpeg4Profile's strings, SP or ASP.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Mpeg4Profile")
  protected Mpeg4Profile mpeg4Profile;

  public int getGovLength() {
    return govLength;
  }

  public void setGovLength(int value) {
    govLength = value;
  }

  public Mpeg4Profile getMpeg4Profile() {
    return mpeg4Profile;
  }

  public void setMpeg4Profile(Mpeg4Profile value) {
    mpeg4Profile = value;
  }
}
