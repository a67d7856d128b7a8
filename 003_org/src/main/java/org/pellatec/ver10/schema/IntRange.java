/*
 * Maps a pair of integer Min and Max elements. Nothing here checks that min is not greater than
 * max.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
  namespace = "http://www.pellatec.org/ver10/schema",
  name = "IntRange",
  propOrder = {"min", "max"}
)
public class IntRange {

  // Min and max are primitive ints, so an unset bound reads as 0. Both are always marshalled, even
  // if never set.
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Min")
  protected int min;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Max")
  protected int max;

  public int getMin() {
    return min;
  }

  public void setMin(int value) {
    min = value;
  }

  public int getMax() {
    return max;
  }

  public void setMax(int value) {
    max = value;
  }

}
