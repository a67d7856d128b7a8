/*
 * Extends JpegOptions with one optional BitrateRange element; in the XML it comes after the
 * inherited elements, since base type content precedes subclass content.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's JpegOptions2 element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "JpegOptions2")
public class JpegOptions2 extends JpegOptions {

  /**
   * Null when the element is absent, so check it before reading the range.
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
