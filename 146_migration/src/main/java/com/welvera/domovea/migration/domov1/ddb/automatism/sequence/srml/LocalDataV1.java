/*
 * JAXB mapping of a LocalData element read entirely from attributes: id, type, expression and an
 * integer SubType.
 */
package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Elément de type LocalData, représente une variable.
 */
@XmlRootElement(name = "LocalData")
public class LocalDataV1 {

  @XmlAttribute(name = "id")
  private String id;
  @XmlAttribute(name = "type")
  private String type;
  /**
   * The attribute name is capitalised SubType, unlike the others; an absent attribute leaves the
   * int at 0.
   */
  @XmlAttribute(name = "SubType")
  private int subtype;
  @XmlAttribute(name = "expr")
  private String expression;

  public String getId() {
    return id;
  }

  public String getType() {
    return type;
  }

  public int getSubType() {
    return subtype;
  }

  public String getExpression() {
    return expression;
  }

}
