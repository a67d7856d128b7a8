/*
 * Extends H264Options with one optional BitrateRange of type IntRange; everything else, fields and
 * accessors alike, is inherited from the parent.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's H264Options2 element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "H264Options2")
public class H264Options2 extends H264Options {

  /**
   * Null when the BitrateRange element is missing; the IntRange is stored and returned by
   * reference.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "BitrateRange")
  protected IntRange bitrateRange;

  public IntRange getBitrateRange() {
    return bitrateRange;
  }

  public void setBitrateRange(IntRange value) {
    bitrateRange = value;
  }
}
