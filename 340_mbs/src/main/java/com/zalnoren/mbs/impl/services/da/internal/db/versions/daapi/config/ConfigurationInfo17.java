/*
 * Read-only view of a configuration's UID and OSGi version.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.daapi.config;

import org.osgi.framework.Version;

public interface ConfigurationInfo17 {

  public String getUID();
  
  public Version getVersion();
}
