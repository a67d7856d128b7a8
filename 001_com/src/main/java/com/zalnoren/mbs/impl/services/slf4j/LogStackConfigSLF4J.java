/*
 * Bridges the standard OSGi log stack to SLF4J extension services. It registers itself as both a
 * LogEntryAppender and a LogEntryEnhancer, and it tracks SLF4J appender and enhancer services.
 * Enhancing puts the call position and thread name into the MDC and then calls each tracked SLF4J
 * enhancer. Appending can echo console-marked entries, then copies each entry into an EntryExt for
 * the tracked SLF4J appenders. The tracker calls go through SecurityUtil, which calls back
 * dispatchPrivileged with a phase code. The static log method formats an entry with an MDC prefix
 * for any Logger and is shared with the file and framework adapters.
 */
package com.zalnoren.mbs.impl.services.slf4j;

import com.zalnoren.mbs.impl.services.log.LogStackConfig;
import com.zalnoren.mbs.impl.services.log.util.Util;
import com.zalnoren.mbs.services.log.spi.Entry;
import com.zalnoren.mbs.services.log.spi.LogEntryAppender;
import com.zalnoren.mbs.services.log.spi.LogEntryEnhancer;
import com.zalnoren.util.log.ConsoleLogger;
import com.zalnoren.util.log.Logger;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.SecurityUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.MDC;
import org.slf4j.Marker;

/**
 * Logging stack for SLF4J
 */
public class LogStackConfigSLF4J implements LogEntryAppender, LogEntryEnhancer, PrivilegedDispatcher {

  /**
   * MDC key of the log position.
   */
  public static final String POSITION = "position";

  /**
   * MDC key of the thread name.
   */
  public static final String THREAD = "thread";

  /**
   * Denotes append phase.
   */
  private static final int APPEND = 0;

  /**
   * Denotes enhance phase.
   */
  private static final int ENHANCE = 1;

  /**
   * Standard OSGi log stack configuration.
   */
  private LogStackConfig config;

  /**
   * Log entry appender service registration.
   */
  private ServiceRegistration<LogEntryAppender> regApp;

  /**
   * Log entry enhancer service registration.
   */
  private ServiceRegistration<LogEntryEnhancer> regEnh;

  /**
   * Runs the tracker calls with this object as dispatcher; the APPEND and ENHANCE codes select the
   * branch in dispatchPrivileged.
   */
  private SecurityUtil su;

  /**
   * String buffer used to build prefix when needed
   */
  private static StringBuffer logPrefixBuf = new StringBuffer();

  /**
   * SLF4J log entry appenders.
   */
  private ServiceTracker<com.zalnoren.mbs.services.slf4j.spi.LogEntryAppender, com.zalnoren.mbs.services.slf4j.spi.LogEntryAppender> appTracker;

  /**
   * SLF4J log entry enhancers.
   */
  private ServiceTracker<com.zalnoren.mbs.services.slf4j.spi.LogEntryEnhancer, com.zalnoren.mbs.services.slf4j.spi.LogEntryEnhancer> enhTracker;

  /**
   * Register log stack in OSGi and imbeds tracking of SLF4J log entry appenders.
   *
   * @param context
   * @param config
   */
  LogStackConfigSLF4J(BundleContext context, LogStackConfig config) {
    this.config = config;
    this.su = new SecurityUtil(false);
    this.appTracker = new ServiceTracker<com.zalnoren.mbs.services.slf4j.spi.LogEntryAppender, com.zalnoren.mbs.services.slf4j.spi.LogEntryAppender>(context, com.zalnoren.mbs.services.slf4j.spi.LogEntryAppender.class, null);
    this.enhTracker = new ServiceTracker<com.zalnoren.mbs.services.slf4j.spi.LogEntryEnhancer, com.zalnoren.mbs.services.slf4j.spi.LogEntryEnhancer>(context, com.zalnoren.mbs.services.slf4j.spi.LogEntryEnhancer.class, null);
    // The trackers are opened before this object is registered, so other code can only obtain the
    // service once the trackers are ready.
    appTracker.open();
    enhTracker.open();
    this.regApp = context.registerService(LogEntryAppender.class, this, null);
    this.regEnh = context.registerService(LogEntryEnhancer.class, this, null);
  }

  /**
   * Tear down log stack.
   */
  void dispose() {
    // The null checks let dispose run even if the constructor failed partway through.
    if (appTracker != null) {
      appTracker.close();
    }
    if (enhTracker != null) {
      enhTracker.close();
    }
    if (regApp != null) {
      regApp.unregister();
    }
    if (regEnh != null) {
      regEnh.unregister();
    }
  }

  //----------------------------------------------------
  // LogEntryEnhancer
  //----------------------------------------------------

  public void enhance() {
    // A position goes into the MDC only when Util can identify a log origin; when it returns null,
    // the key is left as it was.
    if (config.lineNumbersEnabled) {
      String pos = Util.identifyLogOrigin();
      if (null != pos) {
        MDC.put(POSITION, pos);
      }
    }

    if (config.threadNamesEnabled) {
      String name = Thread.currentThread().getName();
      MDC.put(THREAD, name);
    }

    // Exceptions thrown by the SLF4J enhancers are discarded, so the caller's logging call goes
    // on.
    try {
      su.doPrivileged(this, ENHANCE, null);
    } catch (Exception e) {}
  }

  private void enhance0() {
    // getServices returns null when no SLF4J enhancer is tracked, which is why it is checked here.
    Object[] enhancersSLF4J = enhTracker.getServices();
    if (enhancersSLF4J != null) {
      for (Object enhancer : enhancersSLF4J) {
        if (enhancer != null) {
          ((com.zalnoren.mbs.services.slf4j.spi.LogEntryEnhancer)enhancer).enhance();
        }
      }
    }
  }

  //----------------------------------------------------
  // LogEntryAppender
  //----------------------------------------------------

  public void append(Entry event, Object marker) {
    // The console echo needs all four conditions: the level is enabled, the entry is an
    // SLF4JEntry, and the marker is a Marker that contains "console". The entry is then written
    // with MDC and exceptions on. It is still passed on to the SLF4J appenders below.
    if (event.isLevelEnabled() && event instanceof SLF4JEntry &&
        marker instanceof Marker && ((Marker)marker).contains("console")) {
      log(ConsoleLogger.getInstance(), event, true, true);
    }

    // Exceptions thrown by the SLF4J appenders are discarded here.
    try {
      su.doPrivileged(this, APPEND, event, marker);
    } catch (Exception e) {}
  }

  private void append0(Entry event, Object marker) {    
    // A marker that is neither null nor an SLF4J Marker skips the SLF4J appenders entirely, since
    // they take a Marker.
    if (marker == null || marker instanceof Marker) {
      Object[] appendersSLF4J = appTracker.getServices();
      if (appendersSLF4J != null) {
        // Only entries that came in through SLF4J carry an event marker; any other entry gets
        // null.
        Marker evMarker = (event instanceof SLF4JEntry) ? ((SLF4JEntry)event).getEntry().getMarker() : null;
        // One EntryExt is built per event and shared by every tracked appender.
        com.zalnoren.mbs.services.slf4j.spi.Entry entry = new EntryExt(
            event.getLoggerName(),
            event.getBundle(),
            event.getServiceReference(),
            event.getLevel(),
            event.getMessage(),
            event.getException(),
            evMarker);

        for (Object appender : appendersSLF4J) {
          if (appender != null) {
            ((com.zalnoren.mbs.services.slf4j.spi.LogEntryAppender)appender).append(entry, (Marker)marker);
          }
        }
      }
    }
  }

  /**
   * Log an entry to input logger.
   *
   * @param logger the logger to which would be logged
   * @param event the log entry that would be logged
   * @param mdc is the MDC option enabled or disabled
   * @param exc is the exception parameter enabled or disabled
   */
  static final void log(Logger logger, Entry event, boolean mdc, boolean exc) {
    Bundle b = event.getBundle();
    // An entry with no bundle is logged with module id 0.
    long moduleId = null != b ? b.getBundleId() : 0;
    String message = event.getMessage();

    if (mdc) {
      Map<String, String> map = null;

      // SLF4J entries supply their own MDC snapshot. Other entries use a copy of the current
      // thread's MDC, or the SPI's shared constant when that copy is null.
      if (event instanceof SLF4JEntry) {
        map = ((SLF4JEntry)event).getEntry().getMDCPropertyMap();
      } else {
        map = MDC.getCopyOfContextMap();
        if (map == null) {
          map = com.zalnoren.mbs.services.slf4j.spi.Entry.CACHED_NULL_MAP;
        }
      }

      // Example: position "A.java:12", thread "main", message "hi", and a leftover key user=x
      // produce "[A.java:12] (main) hi" followed by a newline, a tab and "{user=x}".
      if (null != map && !map.isEmpty()) {
        // Position and thread are removed from the map so they appear only in the prefix, not
        // again in the trailing map dump.
        String position = map.remove(POSITION);
        String thread = map.remove(THREAD);

        // The buffer is static and shared, so building the prefix is synchronized, and the buffer
        // is cleared before the lock is released.
        synchronized (logPrefixBuf) {
          if (position != null) {
            logPrefixBuf.
              append('[').
              append(position).
              append(']').
              append(' ');
          }

          if (thread != null) {
            logPrefixBuf.
              append('(').
              append(thread).
              append(')').
              append(' ');
          }

          message = logPrefixBuf.
                              append(message).
                              toString();
          logPrefixBuf.setLength(0);
        }

        // Only keys other than position and thread are appended after the message.
        if (!map.isEmpty()) {
          message += "\n\t" + map;
        }
      }
    }

    // When exc is false, the throwable is left out even if the entry has one.
    Throwable t = exc ? event.getException() : null;
    logger.log(event.getLevel(), event.getTime(), moduleId, message, t);
  }

  public File[] getLogFiles() throws IOException {
    return config.getLogFiles();
  }

  public Object dispatchPrivileged(int type, Object event, Object marker, Object extra1, Object extra2) throws Exception {

    // An unknown type code does nothing; the method always returns null.
    switch (type) {
      case APPEND:
        append0((Entry)event, marker);
        break;
      case ENHANCE:
        enhance0();
        break;
    }
    return null;
  }

}
