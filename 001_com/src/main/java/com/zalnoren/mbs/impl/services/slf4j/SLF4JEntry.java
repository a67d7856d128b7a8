/*
 * Wraps an EntryExt as a standard OSGi log entry so the core stack can carry it. The log stack
 * reads the wrapped entry back through getEntry to reach its MDC map and marker.
 */
package com.zalnoren.mbs.impl.services.slf4j;

import com.zalnoren.mbs.impl.services.log.LogExtensionEntry;
import com.zalnoren.mbs.services.log.spi.Entry;

import org.osgi.framework.Bundle;

/**
 * Exposes standard OSGi log entry with properties for SLF4J.
 */
public final class SLF4JEntry extends Entry implements LogExtensionEntry {
  private EntryExt entry;

  public SLF4JEntry(EntryExt entry) {
    super(entry.getLoggerName(),
          entry.getBundle(),
          entry.getServiceReference(), 
          entry.getLevel(),
          entry.getMessage(),
          entry.getException());
    this.entry = entry;
  }

  com.zalnoren.mbs.services.slf4j.spi.Entry getEntry() {
    return entry;
  }

  /**
   * The bundle is set on both this entry and the wrapped entry, so both report the same bundle.
   */
  public void setBundle(Bundle uninstalledRef) {
    bundle = uninstalledRef;
    entry.setBundle(uninstalledRef);
  }
}
