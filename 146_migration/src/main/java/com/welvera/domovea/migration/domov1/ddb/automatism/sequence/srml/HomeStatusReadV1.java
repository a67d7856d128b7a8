package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Elément de type read pour lire une valeur par rapport à un HomeStatus.
 */
@XmlRootElement(name = "HomeStatusRead")
public class HomeStatusReadV1 {

  /**
   * Only the id attribute is mapped. JAXB ignores any other attributes of the XML element.
   */
  @XmlAttribute(name = "id")
  private String id;

  public String getId() {
    return id;
  }

}
