package com.hg.hagerpilot.handover.rest.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * DTO holding the credentials of an account on the account service: its identifier (the account's
 * email) and its clear password.
 */
@XmlRootElement(name = "MyWelveraCredentialsDTO")
@XmlType(name = "MyWelveraCredentialsDTO")
public class MyWelveraCredentialsDTO implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The key is "identifiant" in both JSON and XML; changing the annotation changes the key clients
   * have to send.
   */
  @SerializedName("identifiant")
  @XmlElement(name = "identifiant")
  private String identifiant;

  /**
   * Carries the password in clear in both formats; nothing here hides or encodes it on
   * serialization.
   */
  @SerializedName("password")
  @XmlElement(name = "password")
  private String password;

  /**
   * @return the identifiant
   */
  public String getIdentifiant() {
    return identifiant;
  }

  /**
   * @param identifiant the identifiant to set
   */
  public void setIdentifiant(String identifiant) {
    this.identifiant = identifiant;
  }

  /**
   * @return the password
   */
  public String getPassword() {
    return password;
  }

  /**
   * @param password the password to set
   */
  public void setPassword(String password) {
    this.password = password;
  }

}
