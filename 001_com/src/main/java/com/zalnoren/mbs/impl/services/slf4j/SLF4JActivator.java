/*
 * Activates the SLF4J extension on top of the core log services. init must run before start, since
 * start passes the stored LogStackConfig and LogContextTracker to the SLF4J log stack and to the
 * OSGi logger factory. start then points the SLF4J static binder at that factory and registers it
 * as a bundle listener. stop reverses this, sending the binder back to SimpleLoggerFactory.
 * getExtensionAppender wraps the core appenders for SLF4J output.
 */
package com.zalnoren.mbs.impl.services.slf4j;

import com.zalnoren.mbs.impl.services.log.FileLogAppender;
import com.zalnoren.mbs.impl.services.log.FrameworkLogAppender;
import com.zalnoren.mbs.impl.services.log.LogContextTracker;
import com.zalnoren.mbs.impl.services.log.LogExtensionActivator;
import com.zalnoren.mbs.impl.services.log.LogStackConfig;
import com.zalnoren.mbs.impl.services.slf4j.logger.OSGiLoggerFactory;
import com.zalnoren.mbs.impl.services.slf4j.logger.SimpleLoggerFactory;
import com.zalnoren.mbs.services.log.spi.LogEntryAppender;

import org.osgi.framework.BundleContext;
import org.slf4j.impl.StaticLoggerBinder;

/**
 * This is an activator class for the SLF4J bundle.
 */
public final class SLF4JActivator implements LogExtensionActivator {

  /**
   * Instance of SLF4J logger factory.
   */
  private OSGiLoggerFactory factory;


  /**
   * Log stack configuration.
   */
  private LogStackConfig logStackConfig;

  /**
   * Log context tracker.
   */
  private LogContextTracker lTracker;

  /**
   * Holds installed SLF4J log stack.
   */
  private LogStackConfigSLF4J slf4jConfig;

  //-------------------------------------------------------------
  // BundleActivator
  //-------------------------------------------------------------

  /**
   * Initializes SLF4J bundle based on core log services.
   *
   * @see org.osgi.framework.BundleActivator#start(BundleContext)
   */
  public final void start(BundleContext context) throws Exception {
    // Building the log stack registers its appender and enhancer services and opens its trackers.
    slf4jConfig = new LogStackConfigSLF4J(context, logStackConfig);
    factory = new OSGiLoggerFactory(context, logStackConfig, lTracker);
    // From here on, SLF4J loggers are created by the OSGi-aware factory instead of
    // SimpleLoggerFactory.
    StaticLoggerBinder.getSingleton().factory = factory;
    SimpleLoggerFactory.INSTANCE.loggerFacadeInit();
    context.addBundleListener(factory);
  }

  public final void stop(BundleContext context) throws Exception {
    // SimpleLoggerFactory is told first and is put back into the binder before the log stack is
    // torn down.
    SimpleLoggerFactory.INSTANCE.loggerFacadeDisposed();
    StaticLoggerBinder.getSingleton().factory = SimpleLoggerFactory.INSTANCE;
    if (factory != null) {
      context.removeBundleListener(factory);
    }

    // dispose closes the trackers and unregisters the services; the reference is cleared so a
    // repeated stop skips this step.
    if (slf4jConfig != null) {
      slf4jConfig.dispose();
      slf4jConfig = null;
    }
    lTracker = null;
    logStackConfig = null;
  }

  //-------------------------------------------------------------
  // LogExtensionActivator
  //-------------------------------------------------------------

  public void init(LogStackConfig logStackConfig, LogContextTracker lTracker) {
    this.logStackConfig = logStackConfig;
    this.lTracker = lTracker;
  }

  public LogEntryAppender getExtensionAppender(LogEntryAppender appender) {
    // Only framework and file appenders can be wrapped. Any other type, or null, raises
    // IllegalArgumentException, with "null value" in the message for null.
    if (appender instanceof FrameworkLogAppender) {
      return new FrameworkLogAppenderSLF4J((FrameworkLogAppender)appender);
    } else if(appender instanceof FileLogAppender) {
      return new FileLogAppenderSLF4J((FileLogAppender)appender);
    } else {
      throw new IllegalArgumentException("Invalid log entry appender: " + (appender != null ? appender.getClass().getName() : "null value"));
    }
  }

}
