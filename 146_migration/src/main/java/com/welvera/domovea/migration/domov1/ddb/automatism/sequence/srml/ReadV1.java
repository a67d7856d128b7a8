package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Read")
public class ReadV1 {

  @XmlAttribute(name = "id")
  private String id;
  /**
   * Primitive int, so an absent location attribute reads as 0.
   */
  @XmlAttribute(name = "location")
  private int location;

  public String getId() {
    return id;
  }

  /**
   * Retourne l'emplacement de la variable à lire par rapport au scénario.
   * @return emplacement de la variable à lire par rapport au scénario
   */
  public int getLocation() {
    return location;
  }

}
