/*
 * Adapts a FrameworkLogAppender to the SLF4J log stack: each appended entry goes to the wrapped
 * appender's logger through LogStackConfigSLF4J.log.
 */
package com.zalnoren.mbs.impl.services.slf4j;

import com.zalnoren.mbs.impl.services.log.FrameworkLogAppender;
import com.zalnoren.mbs.impl.services.log.util.Util;
import com.zalnoren.mbs.services.log.spi.Entry;
import com.zalnoren.mbs.services.log.spi.LogEntryAppender;

import java.io.File;
import java.io.IOException;

/**
 * Implements Framework Log Appender for SLF4J
 */
class FrameworkLogAppenderSLF4J implements LogEntryAppender {
  private FrameworkLogAppender fwAppender;

  FrameworkLogAppenderSLF4J(FrameworkLogAppender fwAppender) {
    this.fwAppender = fwAppender;
  }

  public void append(Entry event, Object marker) {
    // The "mdcEnabled" property is read again on every append and defaults to false, so a change
    // to the properties takes effect on the next entry.
    boolean mdcEnabled = Util.getBoolean("mdcEnabled", fwAppender.properties, false);

    if (fwAppender.logger != null) {
      // A level listed in skipExceptions makes the throwable be dropped from the output; with no
      // logger, nothing is written.
      boolean skip = fwAppender.skipExceptions != null && fwAppender.skipExceptions.contains(new Integer(event.getLevel()));

      LogStackConfigSLF4J.log(fwAppender.logger,
                              event,
                              mdcEnabled,
                              !skip);
    }
  }

  public File[] getLogFiles() throws IOException {
    return null;
  }
}
