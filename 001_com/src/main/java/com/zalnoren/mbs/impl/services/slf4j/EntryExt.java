package com.zalnoren.mbs.impl.services.slf4j;

import com.zalnoren.mbs.impl.services.log.LogExtensionEntry;
import com.zalnoren.mbs.services.slf4j.spi.Entry;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.slf4j.Marker;

/**
 * Extends the com.zalnoren.mbs.services.slf4j Entry for internal use only
 */
public final class EntryExt extends Entry implements LogExtensionEntry {

  /**
   * @see com.zalnoren.mbs.services.slf4j.spi.Entry#Entry(String, Bundle, ServiceReference, int, String, Throwable, Marker)
   */
  public EntryExt(String loggerName, Bundle bundle, ServiceReference<?> sr, final int level, String message, Throwable t, Marker marker) {
    super(loggerName, bundle, sr, level, message, t, marker);
  }

  /**
   * Replaces the bundle reference, for example with an uninstalled bundle reference, after the
   * entry is created.
   */
  public void setBundle(Bundle uninstalledRef) {
    bundle = uninstalledRef;
  }
}
