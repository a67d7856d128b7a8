/*
 * Lets a log entry be told which bundle it belongs to.
 */
package com.zalnoren.mbs.impl.services.log;

import org.osgi.framework.Bundle;

public interface LogExtensionEntry {
  public void setBundle(Bundle bundle);
}
