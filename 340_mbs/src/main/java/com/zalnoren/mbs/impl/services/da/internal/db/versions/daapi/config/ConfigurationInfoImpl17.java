/*
 * Immutable value holder: the constructor stores a UID and a Version, and the two getters return
 * them unchanged; the device records build one when reading configuration info.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.daapi.config;

import org.osgi.framework.Version;

public class ConfigurationInfoImpl17 implements ConfigurationInfo17 {

  private String uid;
  private Version version;

  public ConfigurationInfoImpl17(String uid, Version version) {
    this.uid = uid;
    this.version = version;
  }
  
  public String getUID() {
    return uid;
  }
  
  public Version getVersion() {
    return version;
  }
  
}
