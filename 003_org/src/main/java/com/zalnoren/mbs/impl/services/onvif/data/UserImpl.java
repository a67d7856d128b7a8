/*
 * Wraps a user name and a user level string, and converts a list of SOAP users into such wrappers.
 */
package com.zalnoren.mbs.impl.services.onvif.data;

import com.zalnoren.mbs.services.onvif.data.User;

import java.util.ArrayList;
import java.util.List;

public class UserImpl implements User {

  private String userName;
  private String userLevel;

  public UserImpl(String userName, String userLevel) {
    this.userName = userName;
    this.userLevel = userLevel;
  }

  public String getUserName() {
    return userName;
  }

  public String getUserLevel() {
    return userLevel;
  }

  /**
   * Keeps the input order and turns an empty list into an empty list. A null list or a user with
   * no level throws a NullPointerException.
   */
  public static List<User> fromSoap(List<org.pellatec.ver10.schema.User> usersA) {
    List<User> usersB = new ArrayList<>();
    for (org.pellatec.ver10.schema.User u: usersA) {
      usersB.add(new UserImpl(u.getUsername(), u.getUserLevel().value()));
    }
    return usersB;
  }
}
