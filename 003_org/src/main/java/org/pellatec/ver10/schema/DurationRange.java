/*
 * Bounds a span of time with two javax.xml.datatype.Duration values, Max and Min, each null when
 * its element is missing. Nothing here orders them, so min may exceed max if the source says so.
 */
package org.pellatec.ver10.schema;

import javax.xml.datatype.Duration;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's DurationRange element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "DurationRange")
public class DurationRange {

  /**
   * A Duration keeps its lexical parts, so comparing max with min needs Duration.compare, which
   * can return INDETERMINATE when month and day units are mixed.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Max")
  protected Duration max;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Min")
  protected Duration min;

  public Duration getMax() {
    return max;
  }

  public void setMax(Duration value) {
    max = value;
  }

  public Duration getMin() {
    return min;
  }

  public void setMin(Duration value) {
    min = value;
  }
}
