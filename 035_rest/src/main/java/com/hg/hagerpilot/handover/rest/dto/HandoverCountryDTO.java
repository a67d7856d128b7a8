package com.hg.hagerpilot.handover.rest.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * DTO holding the country name of the gateway ("germany", "france", ...).
 */
@XmlRootElement(name = "HandoverCountryDTO")
@XmlType(name = "HandoverCountryDTO")
public class HandoverCountryDTO implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The annotations, not the field name, fix the key: "country" in JSON through Gson and in XML
   * through JAXB.
   */
  @SerializedName("country")
  @XmlElement(name = "country")
  private String country;

  /**
   * @return the country
   */
  public String getCountry() {
    return country;
  }

  /**
   * @param country the country to set
   */
  public void setCountry(String country) {
    this.country = country;
  }

}
