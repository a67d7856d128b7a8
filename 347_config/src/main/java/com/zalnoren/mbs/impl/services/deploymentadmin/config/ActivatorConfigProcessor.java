/*
 * Registers this object as a ResourceProcessor service factory under a fixed service.pid at start,
 * but builds the real ConfigResourceProcessorImpl only the first time a bundle asks for the
 * service. That first request opens trackers for ConfigurationAdmin, DBManager and
 * ObjectClassCreator, fetches PermissionAdmin if one is registered, and hands all of them to the
 * processor. stop undoes this in reverse order and clears the initialized flag so that a later
 * start builds everything again. The static log and debug flags let other classes of the package,
 * such as ConfigObject, log through the static helpers. Optional timing measurements are written
 * to the log.
 */
package com.zalnoren.mbs.impl.services.deploymentadmin.config;

import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.time.Time;

import java.util.Hashtable;

import org.welnetra.services.metatype.ObjectClassCreator;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.deploymentadmin.spi.ResourceProcessor;
import org.osgi.service.permissionadmin.PermissionAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Activator for initializing and starting the Configuration Resource Processor
 */
public class ActivatorConfigProcessor implements BundleActivator, ServiceFactory {
  /** is debug level greater than 0 */
  public static boolean LOG_DEBUG = false;
  
  /** are we in security mode */
  protected static boolean security = false;
  
  private static final String DEBUG_PROPERTY = "mbs.rp.autoconf.debug";
  private static final String PRINT_ON_CONSOLE_PROPERTY = "mbs.rp.autoconf.console";

  private BundleContext bc = null;
  /**
   * Static so that the static helpers work for callers without an activator reference; it is null
   * before start and after stop, and the helpers then drop messages.
   */
  private static Log log = null;

  private ServiceTracker confAdminTracker = null;
  private ServiceTracker dbManagerTracker = null;
  private ServiceTracker oCCreatorTracker = null;
  private ServiceReference permAdminRef = null;

  private ConfigResourceProcessorImpl cfgProcessor = null;
  private ServiceRegistration autoCfgProcessor = null;

  /**
   * Guards the lazy init in getService and is reset in stop, so a restarted bundle builds a fresh
   * processor.
   */
  private boolean initialized = false;

  /** the current debug level */
  protected static int DEBUG_LEVEL = 0;
  /** emit some measures */
  private boolean startup = false;
  
  /** contains [cur_val, last_val, start_val] */
  private static long[] time = null;
  
  /** log the time elapsed since the last measurement */
  private void timeLog(String logStr, long[] time) {
    // Shifts the previous tick into time[1] before reading a new one, so the logged value is the
    // delta: ticks 100 then 130 log 30. time[2] is left alone to keep the starting tick.
    time[1] = time[0];
    time[0] = Time.getTick();
    log.measure(
      logStr  + String.valueOf(time[0] - time[1])
    );
  }

  /*
   * (non-Javadoc)
   *
   * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
   */
  public void start(BundleContext bc) throws BundleException {
    this.bc = bc;
    // Measurements are on if either property is true.
    startup = 
      PropertyUtils.getBoolean(bc, "mbs.measurements.full")
      || PropertyUtils.getBoolean(bc, "mbs.measurements.bundles");
    if(startup) {
      long tmp = Time.getTick();
      // The current and start slots both hold the first tick; the last slot is filled by the first
      // timeLog call.
      time = new long[] {tmp, 0, tmp};
    }
    
    log = new Log(bc, false);
    log.setPrintOnConsole(PropertyUtils.getBoolean(bc, PRINT_ON_CONSOLE_PROPERTY));
    // Must run after the Log is created, because initLog calls log.setDebug.
    initLog();
    if(startup) timeLog("[BEGIN - start method] Creating Log instance and initializing log system took ", time);

    security = System.getSecurityManager() != null;
    
    // register the ResourceProcessor
    Hashtable cfgProps = new Hashtable();
    cfgProps.put("service.pid", "org.osgi.deployment.rp.autoconf");

    // Registers this factory rather than the processor, so the framework calls getService when a
    // bundle obtains the service, and that call triggers init.
    autoCfgProcessor = bc.registerService(new String[] {ResourceProcessor.class.getName()}, this, cfgProps);
    if(startup) {
      timeLog("[BEGIN - start method] Register ResourceProcessor took ", time);
      // time[0] minus time[2] is the total time since start began, because each timeLog call moved
      // time[0] forward while time[2] stayed fixed.
      log.measure("[END - start method] ActivatorConfigProcessor.start() method executed for " + String.valueOf(time[0] - time[2]));
}
  }

  /*
   * (non-Javadoc)
   *
   * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
   */
  public void stop(BundleContext bc) throws BundleException {

    // Unregistering first stops getService from handing out a processor that is about to be
    // released.
    if (autoCfgProcessor != null) {
        autoCfgProcessor.unregister();
        autoCfgProcessor = null;
    }

    if (cfgProcessor != null) {
      cfgProcessor.release();
      cfgProcessor = null;
    }

    if (permAdminRef != null) {
      bc.ungetService(permAdminRef);
      permAdminRef = null;
    }

    if (oCCreatorTracker != null) {
      oCCreatorTracker.close();
      oCCreatorTracker = null;
    }

    if (dbManagerTracker != null) {
      dbManagerTracker.close();
      dbManagerTracker = null;
    }

    if (confAdminTracker != null) {
      confAdminTracker.close();
      confAdminTracker = null;
    }

    if (log != null) {
      log.close();
      log = null;
    }

    initialized = false;
  }

  /*
   * (non-Javadoc)
   *
   * @see org.osgi.framework.ServiceFactory#getService(org.osgi.framework.Bundle,
   *      org.osgi.framework.ServiceRegistration)
   */
  public Object getService(Bundle b, ServiceRegistration sReg) {
    // Any Throwable from init is logged and null is returned; initialized stays false, so the next
    // request tries init again.
    try {
      if (!initialized)
        init();

      // After init, every requesting bundle receives this same processor instance.
      return cfgProcessor;
    } catch (Throwable th) {
      log.error(th.getLocalizedMessage(), th);
    }

    return null;
  }

  /*
   * (non-Javadoc)
   *
   * @see org.osgi.framework.ServiceFactory#ungetService(org.osgi.framework.Bundle,
   *      org.osgi.framework.ServiceRegistration, java.lang.Object)
   */
  public void ungetService(Bundle b, ServiceRegistration sReg, Object o) {

  }

  /**
   * Intitalize the object for the BundleContext.
   */
  private void init() {
    // A local array, separate from the static one used by start, so the init timings begin from
    // their own tick.
    long[] time0 = null;
    if(startup) {
      long tmp = Time.getTick();
      time0 = new long[] {tmp, 0, tmp};
    }
    
    confAdminTracker = new ServiceTracker(bc,
                                          ConfigurationAdmin.class.getName(),
                                          null);
    confAdminTracker.open();
    if(startup) timeLog("[BEGIN - init method] Opening ConfigurationAdmin tracker took ", time0);

    dbManagerTracker = new ServiceTracker(bc, DBManager.class.getName(), null);
    dbManagerTracker.open();
    if(startup) timeLog("[BEGIN - init method] Opening DBManager tracker took ", time0);

    oCCreatorTracker = new ServiceTracker(bc, ObjectClassCreator.class.getName(), null);
    oCCreatorTracker.open();
    if(startup) timeLog("[BEGIN - init method] Opening ObjectClassCreator tracker took ", time0);

    PermissionAdmin pa = null;
    // PermissionAdmin is looked up once here rather than tracked; if none is registered, the
    // processor gets null.
    permAdminRef = bc
        .getServiceReference(PermissionAdmin.class.getName());
    if (permAdminRef != null) {
      pa = (PermissionAdmin) bc.getService(permAdminRef);
    }

    // create the instance of the configuration processor
    cfgProcessor = new ConfigResourceProcessorImpl(confAdminTracker, dbManagerTracker,
        oCCreatorTracker, pa);

    initialized = true;
    // time0 is non-null here because it was created under the same startup check.
    if(startup) log.measure("[END - init method] All open method took " + String.valueOf(time0[0] - time0[2]));
  }

  /**
   * Read configured debug level and initialize debug
   */
  private void initLog() {
    // "true" in any case sets the maximum level; a number sets the level and enables debug only if
    // it is above 0; anything else is ignored. For example, "5" gives level 5 with debug on, "0"
    // gives level 0 with debug off, and "abc" throws NumberFormatException, which is swallowed.
    String prop = bc.getProperty(DEBUG_PROPERTY);

    if ((prop != null) && (prop.length() > 0)) {
      if (prop.toLowerCase().equals("true")) {
        DEBUG_LEVEL = Integer.MAX_VALUE;
        LOG_DEBUG = true;
      } else {
        try {
          DEBUG_LEVEL = Integer.parseInt(prop);
          if (DEBUG_LEVEL > 0) {
            LOG_DEBUG = true;
          }
        } catch (NumberFormatException nfe) {

        }
      }
    }

    log.setDebug(LOG_DEBUG);
  }

  // various routines for managing logs
  /**
   * Logs a debug message when debugging is enabled.
   *
   * @param message
   * @param t
   */
  public static void debug(String message, Throwable t) {
    // debug and info both need LOG_DEBUG and a live log, while error needs only the log.
    if (LOG_DEBUG && (log != null)) {
      log.debug(message, t);
    }
  }

  /**
   * Logs an error message.
   *
   * @param message
   * @param t
   */
  public static void error(String message, Throwable t) {
    if (log != null) {
      log.error(message, t);
    }
  }


  /**
   * Logs an info message when debugging is enabled.
   *
   * @param message
   */
  public static void info(String message) {
    if (LOG_DEBUG && (log != null)) {
      log.info(message);
    }
  }
}
