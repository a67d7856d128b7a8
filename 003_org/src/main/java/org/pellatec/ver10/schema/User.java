/*
 * Holds a user's name and access level for JAXB, which fills the two protected fields directly
 * because the access type is FIELD; the getters and setters pass values through without checks.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's User element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "User")
public class User {

  /**
   * Null when the UserLevel element is absent, since JAXB leaves an unmatched object field unset.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "UserLevel")
  protected UserLevel userLevel;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Username")
  protected String username;

  public UserLevel getUserLevel() {
    return userLevel;
  }

  public void setUserLevel(UserLevel value) {
    userLevel = value;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String value) {
    username = value;
  }
}
