package com.hg.hagerpilot.handover.rest.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * DTO holding the login of a user.
 */
@XmlRootElement(name = "UserLoginDTO")
@XmlType(name = "UserLoginDTO")
public class UserLoginDTO implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Serialized as "login" by both Gson and JAXB; the annotation names fix the wire format, not the
   * field name.
   */
  @SerializedName("login")
  @XmlElement(name = "login")
  private String login;

  /**
   * @return the login
   */
  public String getLogin() {
    return login;
  }

  /**
   * @param login the login to set
   */
  public void setLogin(String login) {
    this.login = login;
  }

}
