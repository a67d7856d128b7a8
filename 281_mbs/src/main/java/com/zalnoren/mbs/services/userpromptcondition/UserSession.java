/*
 * Holds a user session's properties dictionary and looks up single values by key.
 */
package com.zalnoren.mbs.services.userpromptcondition;

import java.util.Dictionary;

public class UserSession {
  public final static String SESSION_STATUS = "session.status";
  public final static String SESSION_ACTIVE = "session.status.active";
  public final static String SESSION_FINISHED = "session.status.finished";
  protected Dictionary properties;

  public UserSession(Dictionary propertiesDictionary) {
    this.properties = propertiesDictionary;
  }

  public Object getProperty(Object key) {
    // A session built with a null dictionary answers null for every key instead of throwing.
    return ( properties != null) ? properties.get(key) : null;
  }
}
