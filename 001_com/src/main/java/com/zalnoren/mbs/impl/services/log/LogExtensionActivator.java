/*
 * Extension hook that is given the stack config and context tracker and may wrap an appender.
 */
package com.zalnoren.mbs.impl.services.log;

import com.zalnoren.mbs.services.log.spi.LogEntryAppender;

import org.osgi.framework.BundleActivator;

public interface LogExtensionActivator
  extends BundleActivator {
  void init(LogStackConfig stackConfig, LogContextTracker contextTracker);
  LogEntryAppender getExtensionAppender(LogEntryAppender appender);
}
