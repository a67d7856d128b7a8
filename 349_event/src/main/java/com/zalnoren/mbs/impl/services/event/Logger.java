/*
 * Forwards log messages to one tracked LogService and drops them silently while none is held. The
 * ServiceTracker opened in the constructor calls addingService, which keeps only the first service
 * seen, and removedService, which clears it only when that service is the one held. Each log
 * method copies the field into a local variable, so its null check and its call use the same
 * reference even if removal clears the field in between.
 */
package com.zalnoren.mbs.impl.services.event;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * A simple logging facility. Logs to the LogService if one is available.
 */
class Logger implements ServiceTrackerCustomizer<LogService, LogService> {
  private LogService log;
  private BundleContext context;
  private ServiceTracker<LogService, LogService> tracker;
  
  Logger(BundleContext ctx) {
    this.context = ctx;
    tracker = new ServiceTracker<>(ctx, LogService.class, this);
    tracker.open();
  }
  
  void info(String msg) {
    LogService log = this.log;
    if (log != null) {
      log.log(LogService.LOG_INFO, msg);
    } 
  }

  void debug(String msg, Throwable e) {
    LogService log = this.log;
    if (log != null) {
      log.log(LogService.LOG_DEBUG, msg, e);
    } 
  }

  void warning(String msg, Throwable e) {
    LogService log = this.log;
    if (log != null) {
      log.log(LogService.LOG_WARNING, msg, e);
    }
  }

  void error(String msg, Throwable e) {
    LogService log = this.log;
    if (log != null) {
      log.log(LogService.LOG_ERROR, msg, e);
    }
  }
  
  void dispose() {
    if (tracker != null) {
      tracker.close();
      tracker = null;
    }
  }
  
  public LogService addingService(ServiceReference<LogService> reference) {
    LogService service = context.getService(reference);
    // Later services are tracked but not used; after the held one is removed, logging resumes only
    // when another service is added.
    if (log == null) {
      log = service;
    }
    return service;
  }

  public void modifiedService(ServiceReference<LogService> reference, LogService service) {
  }

  public void removedService(ServiceReference<LogService> reference, LogService service) {
    if (service == log) {
      log = null;
    }
    // The reference is always released here, balancing the getService call in addingService.
    context.ungetService(reference);
  }
}
