/*
 * Adapts a FileLogAppender to the SLF4J log stack: each appended entry is written to the wrapped
 * appender's logger through LogStackConfigSLF4J.log, using that appender's MDC flag and exception
 * settings.
 */
package com.zalnoren.mbs.impl.services.slf4j;

import com.zalnoren.mbs.impl.services.log.FileLogAppender;
import com.zalnoren.mbs.services.log.spi.Entry;
import com.zalnoren.mbs.services.log.spi.LogEntryAppender;

import java.io.File;
import java.io.IOException;

/**
 * Implements File Log Appender for SLF4J
 */
public class FileLogAppenderSLF4J implements LogEntryAppender {
  private FileLogAppender fileAppender;

  FileLogAppenderSLF4J(FileLogAppender fileAppender) {
    this.fileAppender = fileAppender;
  }

  public void append(Entry event, Object marker) {
    // When the wrapped appender has no logger, the entry is dropped.
    if (fileAppender.logger != null) {
      // A level listed in skipExceptions makes the entry's throwable be left out of the output.
      boolean skip = fileAppender.skipExceptions != null && fileAppender.skipExceptions.contains(new Integer(event.getLevel()));
      LogStackConfigSLF4J.log(fileAppender.logger,
                              event,
                              fileAppender.mdcEnabled,
                              !skip);
    }
  }

  public File[] getLogFiles() throws IOException {
    // This appender reports no log files of its own.
    return null;
  }
}
