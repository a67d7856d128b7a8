/*
 * Defines the remote notification administration API in maps, lists and strings; NAdminHandler
 * implements it, and the activator publishes it under these method names.
 */
package com.zalnoren.mbs.services.notification.remote;

import com.zalnoren.mbs.services.notification.NotificationException;

import java.net.MalformedURLException;
import java.util.List;
import java.util.Map;

import org.osgi.framework.InvalidSyntaxException;

public interface NAdmin {

  /**
   * Maps each provider type to its array of provider pids; NAdminHandler returns null when no type
   * has pids.
   */
  Map getAllProviderPids();

  List listRules();

  boolean addRule(Map rule)
                           throws InvalidSyntaxException;

  boolean removeRule(Map rule)
                              throws InvalidSyntaxException;

  boolean replaceRule(Map oldRule, Map newRule)
                                               throws InvalidSyntaxException;

  void send(Map notification, String[] recipients, String providerPid)
                                                                      throws NotificationException,
                                                                      MalformedURLException;

  boolean dispatch(Map notification)
                                    throws MalformedURLException;
}
