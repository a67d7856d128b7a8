/*
 * JAXB mapping of a Param element as a name/value pair; the value comes from the expr attribute,
 * not one named value.
 */
package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Param")
public class ParameterV1 {

  @XmlAttribute(name="name")
  private String name;
  @XmlAttribute(name="expr")
  private String value;

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

}
