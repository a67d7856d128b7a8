package com.hg.hagerpilot.handover.rest.dto;

import com.google.gson.annotations.SerializedName;
import com.hg.osgi.fwk.services.useradministration.UserExt;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * DTO holding a user and its myWelvera credentials.
 */
@XmlRootElement(name = "UserDTO")
@XmlType(name = "UserDTO")
public class UserDTO implements Serializable {

  private static final long serialVersionUID = -3398442979137338823L;

  /**
   * The wire name is "name" although the field carries a whole UserExt object, so clients must
   * expect an object here.
   */
  @SerializedName("name")
  @XmlElement(name = "name")
  private UserExt user;

  /**
   * Gson and JAXB both use the lowercase key "myhagercredentials", which differs from the Java
   * field name.
   */
  @SerializedName("myhagercredentials")
  @XmlElement(name = "myhagercredentials")
  private MyWelveraCredentialsDTO myWelveraCredentials;

  /**
   * @return the user
   */
  public UserExt getUser() {
    return user;
  }

  /**
   * @param user the user to set
   */
  public void setUser(UserExt user) {
    this.user = user;
  }

  /**
   * @return the myWelveraCredentials
   */
  public MyWelveraCredentialsDTO getMyWelveraCredentials() {
    return myWelveraCredentials;
  }

  /**
   * @param myWelveraCredentials the myWelveraCredentials to set
   */
  public void setMyWelveraCredentials(MyWelveraCredentialsDTO myWelveraCredentials) {
    this.myWelveraCredentials = myWelveraCredentials;
  }

}
