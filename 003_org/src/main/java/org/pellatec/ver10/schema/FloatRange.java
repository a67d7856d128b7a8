/*
 * Holds a Min and a Max bound as primitive floats; a missing element leaves 0.0f, and nothing
 * checks that min does not exceed max.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's FloatRange element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "FloatRange")
public class FloatRange {

  /**
   * Because the type is primitive float, an absent Max and an explicit 0 read the same; with both
   * elements missing the range is 0 to 0.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Max")
  protected float max;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Min")
  protected float min;

  public float getMax() {
    return max;
  }

  public void setMax(float value) {
    max = value;
  }

  public float getMin() {
    return min;
  }

  public void setMin(float value) {
    min = value;
  }
}
