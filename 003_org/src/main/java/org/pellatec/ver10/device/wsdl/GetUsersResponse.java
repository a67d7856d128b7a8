/*
 * Carries the User entries returned in a GetUsers reply, as the root element of that reply in its
 * namespace.
 */
package org.pellatec.ver10.device.wsdl;

import java.util.ArrayList;
import java.util.List;
import org.pellatec.ver10.schema.*;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's GetUsersResponse element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "GetUsersResponse")
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "GetUsersResponse")
public class GetUsersResponse {

  /**
   * Each User child element becomes one entry of this list, kept in document order.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "User")
  protected List<User> user;

  /**
   * Creates the list on first call and returns the live list. There is no setter, so callers add
   * or remove users through the returned list.
   */
  public List<User> getUser() {
    if (user == null) {
      user = new ArrayList<User>();
    }
    return user;
  }
}
