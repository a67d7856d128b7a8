/*
 * Event that also carries the permissions concerned. The single-permission constructors store that
 * permission and a one-element list of it. The collection constructors wrap the caller's
 * collection in an unmodifiable view, so later changes to it still show, and leave getPermission()
 * returning null.
 */
package com.zalnoren.mbs.services.eventadmin;

import java.security.Permission;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Map;

import org.osgi.service.event.Event;

public class SecurityEvent extends Event {

  Permission permission;
  Collection<Permission> collection;
  
  public SecurityEvent(String topic, Dictionary properties, Permission permission) {
    super(topic, properties);
    this.permission = permission;
    collection = Collections.singletonList(permission);
  }
  
  public SecurityEvent(String topic, Dictionary properties, Collection<Permission> perms) {
    super(topic, properties);
    // permission stays null here, so callers should read getPermissions() instead.
    collection = Collections.unmodifiableCollection(perms);
  }
  
  public SecurityEvent(String topic, Map properties, Permission permission) {
    super(topic, properties);
    this.permission = permission;
    collection = Collections.singletonList(permission);
  }
  
  public SecurityEvent(String topic, Map properties, Collection<Permission> perms) {
    super(topic, properties);
    collection = Collections.unmodifiableCollection(perms);
  }
  
  public Permission getPermission () {
    return permission;
  }
  
  public Collection<Permission> getPermissions () {
    return collection;
  }

}
