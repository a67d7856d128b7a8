/*
 * Holds the log and exception texts used by EventTracker, along with the resource bundle name and
 * locale fields that go with the NLS base class; the constants carry English text directly.
 */
package com.zalnoren.mbs.services.event.tracker;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * Constants for use with localization.
 * 
 */
public final class Messages extends NLS {

  public static final String BUNDLE_NAME = "com.zalnoren.mbs.services.event.tracker.messages"; //$NON-NLS-1$

  public static final String LOCALE = ""; //$NON-NLS-1$

  private Messages() {
    // Do not instantiate
  }

  public static final String ERROR_GETTING_ETH = "Error getting event tracker handler(s)!";

  /**
   * NLS.fmt fills {0} with the registration property table.
   */
  public static final String ERROR_REGISTERING_EVENT_HANDLER = "Error registering event handler with props {0}!";

  public static final String NULL_BUNDLE_CONTEXT = "Null bundle context provider or illegal state of event admin bundle!";
}
