package com.hg.hagerpilot.handover.rest.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * DTO for the Email of the end user.<br/>
 */
@XmlRootElement(name = "EndUserEmailDTO")
@XmlType(name = "EndUserEmailDTO")
public class EndUserEmailDTO implements Serializable {

  private static final long serialVersionUID = -5699440533433624292L;

  /**
   * The same wire name "mail" is declared for both Gson and JAXB so JSON and XML payloads share
   * one field name.
   */
  @SerializedName("mail")
  @XmlElement(name = "mail")
  private String mail;

  /**
   * @return the mail
   */
  public String getMail() {
    return mail;
  }

  /**
   * @param mail the mail to set
   */
  public void setMail(String mail) {
    this.mail = mail;
  }

}
