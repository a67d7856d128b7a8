/*
 * JAXB mapping of a FieldBusEvent XML element, holding its id attribute and the Param entries
 * inside a Params wrapper.
 */
package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "FieldBusEvent")
public class FieldBusEventV1 extends AbstractFieldBusElement {

  @XmlAttribute(name = "id")
  private String id;
  @XmlElementWrapper(name = "Params")
  @XmlElement(name = "Param")
  private List<ParameterV1> parameters;

  public String getId() {
    return id;
  }

  @Override
  public List<ParameterV1> getParameters() {
    // Hands out a copy, so callers can change the returned list without touching the parsed
    // parameters; absent Params gives an empty list.
    return this.parameters != null ? new ArrayList<>(this.parameters) : new ArrayList<>();
  }

}
