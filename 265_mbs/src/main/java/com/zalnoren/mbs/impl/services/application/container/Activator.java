/*
 * Starts the application container when the bundle starts and exposes the OAT service through a
 * service factory. start sets up logging and, if the system bundle (id 0) is already active, loads
 * and registers the stored schedules and creates the CalendarScheduler; otherwise it loads only
 * the schedule IDs and waits in bundleChanged for the system bundle to become active. It also
 * installs a SchedulerImpl into a static field of ApplicationScheduler by reflection. The first
 * getService call opens the thread pool tracker, starts the OAT on the FrameworkAccess service and
 * listens for FrameworkAccess and DBManager services, which serviceChanged then follows. The
 * database is opened lazily by getDB under dbSync, and stop releases everything in reverse.
 */
package com.zalnoren.mbs.impl.services.application.container;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.impl.services.application.CalendarScheduler;
import com.zalnoren.mbs.impl.services.application.ScheduledApplicationDB;
import com.zalnoren.mbs.impl.services.application.ScheduledApplicationImpl;
import com.zalnoren.mbs.impl.services.application.SchedulerImpl;
import com.zalnoren.mbs.services.application.ApplicationScheduler;
import com.zalnoren.mbs.services.application.container.OATService;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;

import org.osgi.application.Framework;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Bundle activator of the application container. Registers the <code>OATService</code> factory and the application scheduler.
 */
public class Activator implements BundleActivator, ServiceListener, ServiceFactory, BundleListener {
  /**
   * Path of the node that holds the stored format version; checkDB compares its value with
   * DB_FORMAT_VERSION.
   */
  private static final String DB_VERSION_NODE[] = new String[] {"OAT", "VERSION"};
  private static final int DB_FORMAT_VERSION = 1;
  /**
   * Passed as the node path to delete and list when checkDB wipes the database contents.
   */
  private static final String DB_ROOT_NODE[] = null;

	/**
	 * Set first thing in start, because the static helpers getDebugProps, getDB and getService all
	 * read it.
	 */
	public static BundleContext     fBc;
  /**
   * Created on the first getService call; ActionQueue reads it to run jobs on the pooled
   * ThreadPoolManager and starts a plain thread when no pool service is present.
   */
  static ServiceTracker           fThreadPoolTracker;
  /**
   * Created in getService, unlike log, which is created in start; the two are closed separately in
   * stop.
   */
  static Log                      fLog;
  static OAT                      fOat;

  /**
   * Reflective handle to Framework.appContextHash, set by registerContextMap and cleared through
   * unregisterContextMap.
   */
  private java.lang.reflect.Field ctxM;
  /**
   * True only between a successful startOAT and the next stopOAT; serviceChanged will not start a
   * second OAT while it is set.
   */
  private boolean                 running;

  private ServiceReference        fFrameworkAccessServiceReferance;
  /**
   * The DBManager reference, manager and DB are read and changed only while holding dbSync.
   */
  private static ServiceReference fDBManagerServiceReferance;
  private static DBManager        fDBManager;
  private static DB               fDB;
  private static Object dbSync = new Object();

  /**
   * Set from the mbs.oat.debug property in start; AppServiceReferenceImpl reads it once, when that
   * class is initialized.
   */
  public static boolean           fAllDebug;
  private static boolean          fDebug;

  private OATService              fOatService;
  private CalendarScheduler scheduler;
  private Field sched;
  private static Log log;
  /**
   * Gates DEBUG output; set in start from mbs.osgimobile.debug.
   */
  public static boolean LOG_DEBUG;
  public static boolean security;

  /**
   * Called when this bundle is started.
   * Loads the scheduled applications, installs the application scheduler and registers the OATService factory.
   *
   * @param bc The execution context of the bundle being started.
   *
   * @exception Exception If this method throws an exception, this bundle is marked as stopped and the Framework will
   * remove this bundle's listeners, unregister all services registered by this bundle, and release all services used by
   * this bundle.
   */
  public void start(BundleContext bc) throws Exception {
    // Must come before readDebugProps, which reads properties through fBc.
    fBc = bc;
    log = new Log(bc, false);
    LOG_DEBUG = PropertyUtils.getBoolean(bc, "mbs.osgimobile.debug");
    log.setDebug(LOG_DEBUG);
    log.setPrintOnConsole(PropertyUtils.getBoolean(bc, "mbs.osgimobile.console"));
    ScheduledApplicationImpl.staticBC = bc;
    // Looks for the system bundle; schedules are registered only once it is ACTIVE, until then
    // just their IDs are loaded.
    Bundle[] bundles = bc.getBundles();
    for(int i = 0; i < bundles.length; i++) {
      if(bundles[i].getBundleId() == 0){
        if(bundles[i].getState() == Bundle.ACTIVE) {
          registerAllSchedules(bc);
        } else {
          bc.addBundleListener(this);
          loadScheduleIDs(bc);
        }
        break;
      }
    }
    // A failure here makes start throw before the OATService factory is registered.
    registerScheduler();

    security = System.getSecurityManager() != null;

    boolean[] debugProps = readDebugProps();
    fAllDebug = debugProps[0];
    fDebug = debugProps[1];

    // Registers this object as a ServiceFactory, so the framework calls getService for each bundle
    // that asks for OATService.
    fBc.registerService(OATService.class.getName(), this, null);
  }

  /**
   * Called when this bundle is stopped so the Framework can perform the bundle-specific activities necessary to stop the
   * bundle.
   * Unregisters the schedules and the application scheduler, stops the OAT and releases the used services.
   *
   * @param bc The execution context of the bundle being stopped.
   *
   * @exception Exception If this method throws an exception, the bundle is still marked as stopped, and the Framework will
   * remove the bundle's listeners, unregister all services registered by the bundle, and release all services used by the
   * bundle.
   */
  public void stop(BundleContext bc) throws Exception {
    try {
      // Order: schedules and scheduler first, then the service listener is removed before stopOAT
      // so no event can restart the OAT while it is being torn down.
      ScheduledApplicationImpl.unregisterAll(bc);
    } catch (Exception e) {
      log.error("Error unregistering all scheduls!", e);
    }
    unregisterScheduler();
    if (scheduler != null) {
      scheduler.stop();
    }

    if (log != null) {
      log.close();
      log = null;
    }

    fBc.removeServiceListener(this);
    stopOAT();

    synchronized(dbSync) {
      if(fDB != null && fDBManager != null) {
        fDBManager.ungetCustomDB(fDB);
        fBc.ungetService(fDBManagerServiceReferance);
        fDBManagerServiceReferance = null;
        fDBManager = null;
        fDB = null;
      }
    }

    if(fLog != null) {
      fLog.close();
      fLog = null;
    }

    if(fThreadPoolTracker != null) {
      fThreadPoolTracker.close();
      fThreadPoolTracker = null;
    }
  }

  private void registerAllSchedules(BundleContext bc) {
    try {
      ScheduledApplicationDB.loadRegisterAll(bc);
    } catch (NoClassDefFoundError _ignored) {} catch (Exception e) {
      log.error("Error registering all scheduls", e);
    }

    // Runs even when loading the schedules failed, so the calendar scheduler always exists after
    // this call.
    scheduler = new CalendarScheduler(bc);
  }

  private void loadScheduleIDs(BundleContext bc) {
    try {
      ScheduledApplicationDB.loadScheduleIDs(bc);
    } catch (NoClassDefFoundError _ignored) {}
  }

  /**
   * Opens the "OAT" custom DB the first time it is needed and runs checkDB on it; returns null
   * while no DBManager reference is known or if getCustomDB fails.
   */
  protected static DB getDB() {
    synchronized(dbSync) {
      if(fDB == null && fDBManagerServiceReferance != null) {
        fDBManager = (DBManager)fBc.getService(fDBManagerServiceReferance);
        if(fDBManager != null) {
          try {
            fDB = fDBManager.getCustomDB("OAT");
            checkDB(fDB);
          } catch(IOException e) {
            fLog.debug("Error while getting DB", e);
          }

        }
      }
      return fDB;
    }
  }

  /**
   * Only reacts when the system bundle becomes ACTIVE; the listener then removes itself so
   * schedules are registered once.
   */
  public void bundleChanged(BundleEvent event) {
    Bundle bundle = event.getBundle();

    if(bundle.getBundleId() == 0) {
      if(bundle.getState() == Bundle.ACTIVE) {
        registerAllSchedules(fBc);
        fBc.removeBundleListener(this);
      }
    }
  }

  /**
   * Clears the Framework.appContextHash field.
   */
  private void unregisterContextMap() {
    // Errors are logged and not rethrown, so stopOAT continues.
    try {
      ctxM.set(null, null);
    } catch (Throwable t) {
      fLog.error("Unable to clear the Framework.appFramework field", t);
    }
  }

  /**
   * Sets the given context map into the Framework.appContextHash field.
   *
   * @throws NoSuchFieldException if the field does not exist
   * @throws IllegalAccessException if the field cannot be set
   */
  private void registerContextMap(Hashtable ctxm) throws NoSuchFieldException, IllegalAccessException {
    try {
      // The null target passed to set later means the field is handled as static; setAccessible
      // lets the set succeed even when the field is not accessible from this class.
      ctxM = Framework.class.getDeclaredField("appContextHash");
      ctxM.setAccessible(true);
    } catch (SecurityException e) {
      fLog.error("Unable to access the Framework.appFramework field - possible permissions problem", e);
      throw e;
    } catch (NoSuchFieldException nsfe) {
      fLog.error("No such field Framework.appFramework!", nsfe);
      throw nsfe;
    }
    try {
      ctxM.set(null, ctxm);
    } catch (RuntimeException t) {
      fLog.error("Unable to set the Framework.appFramework field", t);
      throw t;
    } catch (IllegalAccessException iae) {
      fLog.error("The Framework.appFramework field is inaccessible", iae);
      throw iae;
    }
  }

  private void registerScheduler() throws NoSuchFieldException, IllegalAccessException {
    try {
      // Same reflective pattern as registerContextMap, putting a new SchedulerImpl into
      // ApplicationScheduler.scheduledApplicationImpl.
      sched = ApplicationScheduler.class.getDeclaredField("scheduledApplicationImpl");
      sched.setAccessible(true);
    } catch (SecurityException e) {
      log.error("Unable to access the Framework.appFramework field - possible permissions problem", e);
      throw e;
    } catch (NoSuchFieldException nsfe) {
      log.error("No such field Framework.appFramework!", nsfe);
      throw nsfe;
    }
    try {
      sched.set(null, new SchedulerImpl());
    } catch (RuntimeException t) {
      log.error("Unable to set the Framework.appFramework field", t);
      throw t;
    } catch (IllegalAccessException iae) {
      log.error("The Framework.appFramework field is inaccessible", iae);
      throw iae;
    }
  }

  private void unregisterScheduler() {
    try {
      // Errors are only logged, so stop goes on releasing the remaining resources.
      sched.set(null, null);
    } catch (Throwable t) {
      log.error("Unable to clear the Framework.appFramework field", t);
    }
  }


  public void serviceChanged(ServiceEvent serviceEvent) {

    // When the tracked FrameworkAccess goes away the OAT stops; when the tracked DBManager goes
    // away its DB is released and the reference cleared, so getDB returns null until another
    // DBManager registers.
    if(serviceEvent.getType() == ServiceEvent.UNREGISTERING) {
      if(serviceEvent.getServiceReference().equals(fFrameworkAccessServiceReferance)){
        stopOAT();

      } else if(serviceEvent.getServiceReference().equals(fDBManagerServiceReferance)) {
        synchronized(dbSync) {
          if(fDB != null && fDBManager != null) {
            try {
              fDBManager.ungetCustomDB(fDB);
            } catch (IOException _ignored) {}
            fDBManager = null;
            fDB = null;
          }
          fDBManagerServiceReferance = null;
        }
      }
    }

    if(serviceEvent.getType() != ServiceEvent.REGISTERED) {
      return;
    }
    ServiceReference sr = serviceEvent.getServiceReference();
    // A service can be registered under several classes, so every objectClass entry is checked.
    String[] types = (String[])sr.getProperty(Constants.OBJECTCLASS);

    for (int i = 0; i < types.length; i++) {
      String type = types[i];
      // indexOf is a substring test, so any class name that contains the FrameworkAccess or
      // DBManager name matches as well.
      if(type.indexOf(FrameworkAccess.class.getName()) > -1) {
        // A new FrameworkAccess is taken only when none is tracked and no OAT is running; if
        // startOAT throws, the reference is dropped and the service released.
        if(fFrameworkAccessServiceReferance == null && !running) {
          fFrameworkAccessServiceReferance = sr;
          FrameworkAccess fa = (FrameworkAccess)fBc.getService(sr);
          if(fa != null) {
            try {
              startOAT(fa);
            } catch (Throwable t) {
              fFrameworkAccessServiceReferance = null;
              fBc.ungetService(sr);
            }
          }
        }
      } else if(type.indexOf(DBManager.class.getName()) > -1) {
        synchronized(dbSync) {
          // Only the first DBManager reference is kept; later ones are ignored until it
          // unregisters.
          if(fDBManagerServiceReferance == null) {
            fDBManagerServiceReferance = sr;
          }
        }
      }
    }
  }

  /**
   * running becomes true only after the context map is installed, and fOatService is then taken
   * from the new OAT. On failure the new OAT is destroyed, fOat is cleared and the exception is
   * passed on.
   */
  private void startOAT(FrameworkAccess fa) throws Exception {
    fOat = DebugClasses.createOAT(fa);
    try {
      registerContextMap(fOat.getContextMap());
      running = true;
    } catch(Exception e) {
      fOat.destroy();
      fOat = null;
      throw e;
    }
    // fOatService is only set after a successful start, so getService returns null while no OAT is
    // running.
    fOatService = fOat.getService();
  }

  private void stopOAT() {
    // Does nothing unless an OAT is running, so repeated calls from stop and serviceChanged are
    // harmless.
    if(running) {
      running = false;
      
      if(fOat != null) {
        fOat.destroy();
        fOat = null;
      }
      if(fOatService != null){
        fOatService = null;
      }
      fFrameworkAccessServiceReferance = null;
      unregisterContextMap();
    }
  }

  /**
   * Without a version node the database is wiped and version 1 written. If the stored version
   * differs, for example 0, the root is deleted; if the version node survives that delete, each
   * top-level node from list is deleted one by one before version 1 is written. The stored value
   * must be an Integer.
   */
  protected static void checkDB(DB db) throws IOException{
    if(!db.isPresent(DB_VERSION_NODE)) {
      db.delete(DB_ROOT_NODE);
      db.setValue(DB_VERSION_NODE, DB_FORMAT_VERSION);
    } else {
      int version = ((Integer)db.getValue(DB_VERSION_NODE)).intValue();

      if(version != DB_FORMAT_VERSION) {
        db.delete(DB_ROOT_NODE);
        if(db.isPresent(DB_VERSION_NODE)) {
          if(fDebug) { com.zalnoren.mbs.impl.services.application.container.Pin.println("OAT::checkDB - root node delete failed, starting alternative delete");}
          String[] all = db.list(DB_ROOT_NODE, (byte) 2);
          if(all != null && all.length > 0) {
            String[] node = new String[1];
            for (int i = 0; i < all.length; i++) {
              node[0] = all[i];
              db.delete(node);
            }

          }
        }
        db.setValue(DB_VERSION_NODE, DB_FORMAT_VERSION);
      }
    }
  }


  /**
   * Only the first call, when fThreadPoolTracker is still null, sets things up; every call returns
   * the current fOatService, which may be null.
   */
  public Object getService(Bundle bundle, ServiceRegistration serviceRegistration) {
    try {
      Object result = null;
      if(fThreadPoolTracker == null) {
        fThreadPoolTracker = new ServiceTracker(fBc, ThreadPoolManager.class.getName(), null);
        fThreadPoolTracker.open();

        fLog = new Log(fBc, false);

        // Either reference may be null if that service is not registered yet; the service listener
        // added below picks it up later.
        fFrameworkAccessServiceReferance = fBc.getServiceReference(FrameworkAccess.class.getName());
        fDBManagerServiceReferance = fBc.getServiceReference(DBManager.class.getName());

        if(fFrameworkAccessServiceReferance != null) {
          FrameworkAccess fa = (FrameworkAccess)fBc.getService(fFrameworkAccessServiceReferance);
          if(fa != null) {
            try {
              startOAT(fa);
            } catch(Exception e) {
              if(fDebug) {com.zalnoren.mbs.impl.services.application.container.Pin.println(NLS.fmt("Activator::getService - uable to startOAT {0}", e.getMessage()));}
              fBc.ungetService(fFrameworkAccessServiceReferance);
              fFrameworkAccessServiceReferance = null;
            }
          }
        }

        try {
          // The filter accepts services registered under either FrameworkAccess or DBManager.
          fBc.addServiceListener(this, "(|(objectClass=" + FrameworkAccess.class.getName() + ")(objectClass=" + DBManager.class.getName() + "))");
        } catch (InvalidSyntaxException _ignored) {}
      }

      result = fOatService;


      return result;
    } catch(Throwable e) {
      // Any error ends with null, so the requesting bundle gets no service object.
      fLog.error("ServiceFactory.getService() returns null due to error.", e);
      return null;
    }
  }

	public void ungetService(Bundle bundle, ServiceRegistration serviceRegistration, Object object) {
	}

  /**
   * With a security manager the properties are read inside doPrivileged, so the permission check
   * uses this bundle's protection domain instead of the callers'.
   */
  private static final boolean[] readDebugProps() {
    SecurityManager sm = System.getSecurityManager();

    if (sm == null) {
      return getDebugProps();
    }

    return (boolean[]) AccessController.doPrivileged(new PrivilegedRunner());
  }

  private static boolean[] getDebugProps() {
    boolean allDebug = PropertyUtils.getBoolean(fBc, "mbs.oat.debug");
    // Enabling all OAT debugging also turns on the Activator's own debug flag.
    boolean activatorDebug =
        allDebug ? true : PropertyUtils.getBoolean(fBc, "mbs.oat.debug.Activator");

    return new boolean[] { allDebug, activatorDebug };
  }

  private static class PrivilegedRunner implements PrivilegedAction {
    public Object run() {
      return getDebugProps();
    }
  }

  /**
   * Logging helpers do nothing while log is null, that is before start or after stop.
   */
  public static void ERROR(String msg) {
    Activator.ERROR(msg, null);
  }

  public static void ERROR(String msg, Throwable t) {
    if (log != null) {
      log.error(msg, t);
    }
  }


  public static void DEBUG(String message, Throwable ex) {
    // Debug messages are also dropped unless LOG_DEBUG is set.
    if (LOG_DEBUG && log != null) {
      log.debug(message, ex);
    }
  }

  public static void INFO(String msg) {
    if (log != null) {
      log.info(msg);
    }
  }
}
