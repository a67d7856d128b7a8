package com.zalnoren.mbs.impl.services.log.service;

import com.zalnoren.mbs.framework.ExtServiceListener;
import com.zalnoren.mbs.framework.SystemEventEntry;
import com.zalnoren.mbs.framework.SystemEventsTracker;
import com.zalnoren.mbs.impl.services.log.BaseLogger;
import com.zalnoren.mbs.impl.services.log.LogContextTracker;
import com.zalnoren.mbs.impl.services.log.LogStackConfig;
import com.zalnoren.util.ref.Log;

import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.service.log.LogService;

/**
 * This is implementation of {@link ServiceFactory OSGi factory} pattern for LogService.
 * This class also listens for bundle, framework and service events and logs them;
 * events are only processed after the listener initialization has finished.
 */
public class LogServiceFactory extends SecurityManager
                               implements ServiceFactory<LogService>, SynchronousBundleListener,
                                          ExtServiceListener, FrameworkListener {

  /**
   * Events before initialization are not queued here; the tracker passed to initEventListener
   * supplies the earlier ones.
   */
  private final BaseLogger        logger;
  private final LogStackConfig    config;
  private final LogContextTracker lTracker;
  private final Object            eventSync   = new Object();
  private       boolean           initFinished= false;
  private BundleContext           context;

/**
 * @param config contains all configuration for log manager
 * @param lFactory tracker of the per-bundle log contexts
 */
  public LogServiceFactory(LogStackConfig config, LogContextTracker lFactory) {
      this.config  = config;
      this.lTracker= lFactory;
      logger       = new BaseLogger(getClass().getName(), config);
  }
  /**Registers this object as framework, bundle and service listener and logs the
   * events collected so far by the system events tracker. After this method has
   * finished, incoming events are logged immediately.
   * @param context bundle context the listeners are registered into
   * @param systemEventsTracker tracker of the events that happened before, may be <code>null</code>
   */
  public void initEventListener(BundleContext context, SystemEventsTracker systemEventsTracker) {
    this.context = context;
    // Registration, draining the tracked events and setting initFinished all happen under
    // eventSync. A listener call from another thread blocks until the tracked events are logged,
    // so live events always follow them. A callback on this same thread re-enters the lock, sees
    // initFinished still false and is dropped.
    synchronized (eventSync) {
      context.addFrameworkListener(this);
      context.addBundleListener   (this);
      context.addServiceListener  (this);
      if (null != systemEventsTracker) {
          List<SystemEventEntry> initialEvents = systemEventsTracker.popEvents();
          for (SystemEventEntry eventEntry : initialEvents) { // tracked events
              logEvent(eventEntry);
          }
      }
      // Must stay the last step inside the lock; setting it earlier would let live events
      // interleave with the tracked ones.
      initFinished = true; // after this point all events are incoming, no tracked events
    }
  }
  /**
   * A log service called through {@link Log} gets no bundle log context.
   * @see org.osgi.framework.ServiceFactory#getService(org.osgi.framework.Bundle, org.osgi.framework.ServiceRegistration)
   */
  @Override
  public LogService getService(Bundle bundle, ServiceRegistration<LogService> registration) {
    boolean      fromRefLog= false;
    // getClassContext is a protected SecurityManager method, which is why this class extends
    // SecurityManager. It returns the classes on the current call stack.
    final Class<?>[] callStack = getClassContext();

    for (Class<?> clazz : callStack) {
        // The assignment in the condition leaves fromRefLog true only if Log is somewhere on the
        // stack.
        if(fromRefLog = (clazz == Log.class)) {
            break;
        }
    }
    // A new instance per requesting bundle; a null log context makes LogServiceImpl treat every
    // level as enabled.
    return new LogServiceImpl(bundle, config, fromRefLog? null: lTracker.getBundleLogContext(bundle));
  }
  /**
   * Logs a tracked event according to its scope: 1 framework, 2 bundle, 3 service.
   * @param eventEntry
   */
  private void logEvent(SystemEventEntry eventEntry) {
      // Scopes other than 1, 2 and 3 are dropped without logging.
      switch (eventEntry.getEventScope()) {
      case 1:
          // The bundle is passed as null so logFrameworkEvent looks it up by the recorded id.
          logFrameworkEvent(eventEntry.getEventType()
                          , null
                          , eventEntry.getBundleId()
                          , eventEntry.getThrowable()
                          , eventEntry.getTimestamp());
          break;
      case 2:
          logBundleEvent(eventEntry.getEventType()
                         , null
                         , eventEntry.getBundleId()
                         , eventEntry.getTimestamp());
          break;
      case 3:
          logServiceChanged(eventEntry.getEventType()
                          , eventEntry.getServiceReference()
                          , eventEntry.getTimestamp());
          break;
      default:
          break;
      }
  }
  /**
   * @param bundle
   * @param reg
   * @param service
   * @see ServiceFactory#ungetService(org.osgi.framework.Bundle, org.osgi.framework.ServiceRegistration, java.lang.Object)
   */
  @Override
  public void ungetService(Bundle bundle, ServiceRegistration<LogService> reg, LogService service) {
  }

  /**
   * @param event
   * @see org.osgi.framework.ServiceListener#serviceChanged(org.osgi.framework.ServiceEvent)
   */
  public void serviceChanged(ServiceEvent event) {
      synchronized (eventSync) {
          if (!initFinished)
              return;
      }
      // Live events pass -1 as timestamp; tracked events pass the time they recorded.
      logServiceChanged(event.getType(), event.getServiceReference(), -1);
  }
  /**
   * @param type
   * @param ref
   * @param timestamp
   */
  private void logServiceChanged(int type, ServiceReference<?> ref, long timestamp) {
      String message; int level = LogService.LOG_INFO;
      switch (type) {
          case ServiceEvent.REGISTERED: {
              message = "Service #{0} {1} (bundle: {2}) REGISTERED";
              break;
          }
          case ServiceEvent.MODIFIED: {
              message = "Service #{0} {1} (bundle: {2}) MODIFIED"; level = LogService.LOG_DEBUG;
              break;
          }
          case ServiceEvent.UNREGISTERING: {
              message = "Service #{0} {1} (bundle: {2}) UNREGISTERING";
              break;
          }
          case 20:{
              // This message has no {2}, so the bundle id argument is not shown.
              message = "Service #{0} {1} UNREGISTERED";
              break;
          }
          default: {
              message = "Service #{0} {1} (bundle: {2}) CHANGED";
              break;
          }
      }
      // ref must not be null. A reference whose bundle is gone yields null here, and the id is
      // then logged as -1.
      Bundle bundle = ref.getBundle();
      long   bid = (null == bundle ? -1 : bundle.getBundleId());
      logger.log(level, message, new Object[] {ref.getProperty("service.id")
                                             , ref.getProperty("objectClass")
                                             , String.valueOf(bid) }
                , bundle, ref, timestamp);
  }
  /* ===================================== SynchronousBundleListener Impl ======================================================== */
  /**
   * @param event An event which must be logged
   * @see org.osgi.framework.BundleListener#bundleChanged(org.osgi.framework.BundleEvent)
   */
  public void bundleChanged(BundleEvent event) {
      synchronized (eventSync) {
          if (!initFinished)
              return;
      }
      logBundleEvent(event.getType(), event.getBundle(), -1, -1);
  }
  /**
   * Logs a bundle event. The bundle may be <code>null</code>, in which case it is
   * fetched from the bundle context by its id. On UNINSTALLED the bundle is removed
   * from the log context tracker.
   * @param type
   * @param bundle
   * @param bundleId
   * @param timestamp
   */
  private void logBundleEvent(int type, Bundle bundle, long bundleId, long timestamp) {
      String message = null;
      switch (type) {
          case BundleEvent.INSTALLED  : {
              message = "Bundle #{0} - \"{1}\": INSTALLED";
              break;
          }
          case BundleEvent.STARTED    : {
              message = "Bundle #{0} - \"{1}\": STARTED";
              break;
          }
          case BundleEvent.STOPPED    : {
              message = "Bundle #{0} - \"{1}\": STOPPED";
              break;
          }
          case BundleEvent.UPDATED    : {
              message = "Bundle #{0} - \"{1}\": UPDATED";
              break;
          }
          case BundleEvent.UNINSTALLED: {
              message = "Bundle #{0} - \"{1}\": UNINSTALLED";
              // Tracked events have no Bundle here, so only the id identifies the removed bundle.
              // The removal happens before the log call below.
              lTracker.removeBundle(bundle!=null? bundle.getSymbolicName(): null, bundleId);
              break;
          }
          case BundleEvent.RESOLVED   : {
              message = "Bundle #{0} - \"{1}\": RESOLVED";
              break;
          }
          case BundleEvent.UNRESOLVED : {
              message = "Bundle #{0} - \"{1}\": UNRESOLVED";
              break;
          }
          case BundleEvent.STARTING   : {
              message = "Bundle #{0} - \"{1}\": STARTING";
              break;
          }
          case BundleEvent.STOPPING   : {
              message = "Bundle #{0} - \"{1}\": STOPPING";
              break;
          }
          default: {
              message = "Bundle #{0} - \"{1}\": CHANGED ({2})";
              break;
          }
      }
      // For tracked events the bundle is looked up by id; it is null if the bundle no longer
      // exists, and nameOf then gives "".
      if (bundle == null) {
          bundle = context.getBundle(bundleId);
      }
      else {
         // Live events pass -1, so the real id is taken from the bundle.
         bundleId = bundle.getBundleId();
      }
      // The type argument is used only by the default CHANGED message.
      logger.log(LogService.LOG_INFO, message, new Object[] { String.valueOf(bundleId)
                                             , nameOf(bundle), String.valueOf(type) }
                , bundle, null, timestamp);
  }
  /**
   * @param event received event from OSGi listener of framework events
   * @see org.osgi.framework.FrameworkListener#frameworkEvent(org.osgi.framework.FrameworkEvent)
   */
  public void frameworkEvent(FrameworkEvent event) {
      synchronized (eventSync) {
          if (!initFinished)
              return;
      }
      logFrameworkEvent(event.getType(), event.getBundle(), -1, event.getThrowable(), -1);
  }
  /**
   * @param type
   * @param bundle
   * @param bundleId
   * @param t
   * @param timestamp
   */
  private void logFrameworkEvent(int type, Bundle bundle, long bundleId, Throwable t, long timestamp) {
      String message; int level = LogService.LOG_INFO;
      switch (type) {
      case FrameworkEvent.STARTED            : {
          message = "FrameworkEvent STARTED";
          break;
      }
      case FrameworkEvent.ERROR              : {
          message= "FrameworkEvent ERROR"; level = LogService.LOG_ERROR;
          break;
      }
      case FrameworkEvent.PACKAGES_REFRESHED : {
          message= "FrameworkEvent PACKAGES_REFRESHED";
          break;
      }
      case FrameworkEvent.STARTLEVEL_CHANGED : {
          message= "FrameworkEvent STARTLEVEL_CHANGED";
          break;
      }
      case FrameworkEvent.WARNING            : {
          message= "FrameworkEvent WARNING";
          break;
      }
      case FrameworkEvent.INFO               : {
          message= "FrameworkEvent INFO";
          break;
      }
      default: {
          message= "FrameworkEvent #{0}";
      }
      }
      // Live framework events pass -1, so a null bundle stays null after this lookup.
      if (bundle == null) {
          bundle = context.getBundle(bundleId);
      }
      logger.log(level, message, new Object[] { String.valueOf(type), t }, bundle, null, timestamp);
  }
  /* ===================================== Helper methods ======================================================== */
  /** Derives a short name from the bundle location: the last path element without a .jar, .zip or .jxe extension. */
  private static final String nameOf(Bundle bundle) {
      if (null == bundle) {
          return "";
      }
      String jarName = bundle.getLocation();
      int length = jarName.length();
      // length is decremented so later indices match the shortened string; the replace below keeps
      // the length.
      if (jarName.charAt(length - 1) == '/') {
          jarName = jarName.substring(0, --length);
      }
      jarName = jarName.replace('\\', '/');
      int start = 0, end;
      while ((end = jarName.indexOf(':', start)) != -1) {
          start = end + 1;
      }
      int tmp = jarName.lastIndexOf('/');
      // A slash at index 0 is not used as the start.
      if (tmp > 0) {
          start = tmp + 1;
      }
      // The lowercase copy has the same length, so its indices are valid on jarName. This keeps
      // the extension match case-insensitive.
      String jarNameL = jarName.toLowerCase();
      // Searching from start ignores ".jar" in a directory name before the last path element.
      end = jarNameL.indexOf(".jar", start);
      if (end < 0) {
          end = jarNameL.indexOf(".zip", start);
      }
      if (end < 0) {
          end = jarNameL.indexOf(".jxe", start);
      }
      if (end < 0) {
          end = length;
      }
      return jarName.substring(start, end);
  }

}
