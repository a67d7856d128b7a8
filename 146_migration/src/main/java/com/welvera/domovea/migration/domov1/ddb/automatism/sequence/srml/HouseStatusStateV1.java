/*
 * JAXB mapping of a HouseStatusAction element; the housestatusid attribute is read as an int and
 * stays 0 when absent.
 */
package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Elément de type HomeStatus.
 */
@XmlRootElement(name = "HouseStatusAction")
public class HouseStatusStateV1 {

  @XmlAttribute(name = "housestatusid")
  private int houseStatusId;

  public int getHouseStatusId() {
    return houseStatusId;
  }

}
