/*
 * Carries one country ISO code string between REST clients and the handover service. No format
 * check is made, so any string or null is stored as given.
 */
package com.hg.hagerpilot.handover.rest.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "HandoverCodeCountryIsoDTO")
@XmlType(name = "HandoverCodeCountryIsoDTO")
public class HandoverCodeCountryIsoDTO implements Serializable {

  private static final long serialVersionUID = 7915129842829781097L;

  /**
   * Gson and JAXB both use codeCountryISO as the field name, so JSON and XML payloads share one
   * name. Changing either annotation alone breaks that match.
   */
  @SerializedName(value = "codeCountryISO")
  @XmlElement(name = "codeCountryISO")
  private String codeCountryISO;

  /**
   * @return the codeCountryISO
   */
  public String getCodeCountryISO() {
    return this.codeCountryISO;
  }

  /**
   * @param pCodeCountryISO the codeCountryISO to set
   */
  public void setCodeCountryISO(final String pCodeCountryISO) {
    this.codeCountryISO = pCodeCountryISO;
  }

}
