/*
 * Holds one session notification: created picks sessionCreated over sessionDestroyed, and a null
 * listener means every registered listener receives it.
 */
package com.zalnoren.mbs.impl.services.http;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

class SessionEvent extends HttpSessionEvent {
  boolean created = false;
  HttpSessionListener listener = null;

  public SessionEvent(HttpSession source, HttpSessionListener listener, boolean created) {
    super(source);
    this.created = created;
    this.listener = listener;
  }
}
