package com.zalnoren.mbs.impl.services.fim;

import com.zalnoren.mbs.services.metatype.MetaDataManager;
import com.zalnoren.mbs.services.metatype.MetaTypeProviderExtern;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Logs the debug and other levels depending on its configuration. The levels are:
 *
 * DEBUG,
 * INFO,
 * WARNING,
 * ERROR.
 *
 */
public abstract class ManagedLogExt extends com.zalnoren.util.ref.Log implements ManagedService, TimerListener,
    PrivilegedDispatcher {

  /** Log Level ID. */
  private static final String LOG_LEVEL_ID = "log.level";

  /** Log Print Level ID. */
  private static final String LOG_PRINT_LEVEL_ID = "log.print.level";

  private final String pid;

  private final ServiceTracker<Timer,Timer> timerTrack;

  private final ServiceRegistration<?> serviceReg;

  private boolean isInitial;
  private Dictionary updatingProps;

  /**
   * Constructs {@link ManagedLogExt} instance.
   *
   * @param bc
   *          Bundle Context.
   * @param pid
   *          pid of the log.
   */
  public ManagedLogExt(BundleContext bc, String pid) {
    // The superclass is built before initLogObjects runs, and subclass fields are not yet
    // initialised at that point, so initLogObjects must only touch static state.
    super(bc);
    this.pid = pid;
    isInitial = true;
    updatingProps = null;

    initLogObjects();

    timerTrack = new ServiceTracker(bc, Timer.class, null);
    timerTrack.open();

    Dictionary<String,Object> props = new Hashtable<String,Object>(1, 1);
    props.put(Constants.SERVICE_PID, pid);
    // Registration comes last, because Configuration Admin may call updated right away, and that
    // call needs the log objects and the timer tracker.
    serviceReg = bc.registerService(ManagedService.class.getName(), this, props);
  }

  public void close() {
    timerTrack.close();
    try {
      // If the bundle context has already been invalidated, unregistering throws
      // IllegalStateException, which is ignored so that super.close still runs.
      serviceReg.unregister();
    } catch (IllegalStateException e) {
      //The BundleContext has been closed.
    }
    super.close();
    updatingProps = null;
  }

  /**
   * @param properties
   *            configuration properties
   * @throws ConfigurationException
   *             when invalid properties are found
   */
  public void updated(Dictionary<String, ?> properties) throws ConfigurationException {
    // When security is present, the update runs through BaseSecurity, which is expected to call
    // back into updatedSecure.
    if (BaseSecurity.hasSecurity()) {
      BaseSecurity.privilegedConfiguration(this, properties);
    } else {
      updatedSecure(properties);
    }
  }

  /**
   * @param props
   *          configuration properties
   * @throws ConfigurationException
   *             when invalid properties are found
   */
  public void updatedSecure(Dictionary props) throws ConfigurationException {
    // All flags are reset first, so a null or partial configuration leaves debugging off.
    clearPropertiesDebugState();
    if (props == null) {
      // No configuration available
      return;
    }
    
    BundleContext bc = this.bc;
    // Only the first non-null configuration is checked against the framework properties. If they
    // differ, this pass stops, and the corrected values are pushed later by timer.
    if (isInitial && bc != null && isConfigUpdated(bc, props)) {
      return;
    }
    
    MetaTypeProviderExtern provider = null;
    ServiceReference<MetaDataManager> ref = null;
    try {
      ref = bc == null ? null : bc.getServiceReference(MetaDataManager.class);
      MetaDataManager metaDataManager = ref == null ? null : (MetaDataManager) bc
          .getService(ref);
      
      provider = metaDataManager == null ? null
          : metaDataManager.getAggregatedMetaTypeProvider(pid);
      ObjectClassDefinition ocd = provider == null ? null : (ObjectClassDefinition) provider
          .getObjectClassDefinition(pid, null);
      AttributeDefinition[] attributes = ocd == null ? null : ocd
          .getAttributeDefinitions(ObjectClassDefinition.ALL);

      // A missing or non-Integer log.level throws ConfigurationException before any key is
      // applied. Debug flags count only when the level is 4.
      boolean hasDebug = setLogLevel(props.get(LOG_LEVEL_ID));

      for (Enumeration keys = props.keys(); keys.hasMoreElements();) {
        String property = (String) keys.nextElement();
        Object value = props.get(property);

        // The pid and the log level are skipped here, because the level was already applied above.
        if (Constants.SERVICE_PID.equals(property) || LOG_LEVEL_ID.equals(property)) {
          continue;
        } else if (LOG_PRINT_LEVEL_ID.equals(property)) {
          setPrintLevel(value);
          continue;
        }

        setDebugProperty(property, value, hasDebug, attributes);
      }
    } catch(IllegalStateException ex) {
      //The BundleContext has been closed.
      return;
    } catch (ConfigurationException ex) {
      throw ex;
    } catch (Throwable t) {
      // Any other failure, such as a non-String key, is wrapped so that Configuration Admin sees a
      // ConfigurationException.
      throw new ConfigurationException(null, t.getMessage(), t);
    } finally {
      if (ref != null) {
        try {
          bc.ungetService(ref);
        } catch (IllegalStateException e) {
          //The BundleContext has been closed.
        }
      }
    }
  }

  /**
   * This compares the log levels set through framework properties "<symbolicName>.logLevel" and
   * ".logPrintLevel" with the configuration, and returns true when a corrected configuration has
   * been scheduled.
   */
  private boolean isConfigUpdated(BundleContext bc, Dictionary props) throws ConfigurationException {
    Integer logLevelObject, logPrintLevelObject;

    try {
      Bundle bundle = bc.getBundle();
      String name = bundle == null ? null : bundle.getSymbolicName();
      if (name == null) {
        return false;
      }

      logLevelObject = PropertyUtils.getInteger(bc, name + ".logLevel", null);
      logPrintLevelObject = PropertyUtils.getInteger(bc, name + ".logPrintLevel", null);
    } catch(IllegalStateException ex) {
      //The BundleContext has been closed.
      return true;
    } catch (Throwable t) {
      throw new ConfigurationException(null, t.getMessage(), t);
    }
    // This is cleared only after the properties were read, so a missing symbolic name or a closed
    // context keeps the check active.
    isInitial = false;

    boolean isUpdated = false;

    if (logLevelObject != null) {
      // When there is no framework value but the configuration has a level, that level is kept and
      // nothing is updated for this key.
      isUpdated = !logLevelObject.equals(props.get(LOG_LEVEL_ID));
    } else if (props.get(LOG_LEVEL_ID) == null) {
      isUpdated = true;
      // When neither source gives a level, the current level is written back so that the stored
      // configuration becomes complete.
      logLevelObject = new Integer(getLogLevel());
    }

    if (logPrintLevelObject != null) {
      isUpdated = isUpdated || !logPrintLevelObject.equals(props.get(LOG_PRINT_LEVEL_ID));
    } else if (props.get(LOG_PRINT_LEVEL_ID) == null) {
      isUpdated = true;
      logPrintLevelObject = new Integer(getPrintLevel());
    }

    if (isUpdated) {
      if (logLevelObject != null) {
        props.put(LOG_LEVEL_ID, logLevelObject);
      }
      if (logPrintLevelObject != null) {
        props.put(LOG_PRINT_LEVEL_ID, logPrintLevelObject);
      }
      // The dictionary is mutated in place and saved for timer. Writing it straight from inside
      // updated would recurse into this callback.
      updatingProps = props;

      Timer timer = (Timer) timerTrack.getService();
      if (timer != null) {
        // The write is deferred through the Timer service. When no Timer is present, the corrected
        // configuration is never stored, but updated still returns early.
        timer.addNotifyListener(this, 5, 0, 1, -1);
      }
    }
    return isUpdated;
  }

  public void timer(int event) {
    BundleContext bc = this.bc;
    Dictionary updatingProps = this.updatingProps;
    
    // The fields are copied to locals, so a concurrent close cannot null them between the check
    // and their use.
    if (bc != null && updatingProps != null) {
      ConfigurationAdmin admin = null;
      ServiceReference<ConfigurationAdmin> ref = null;
      try {
        ref = bc.getServiceReference(ConfigurationAdmin.class);
        admin = ref == null ? null : (ConfigurationAdmin) bc.getService(ref);
        if (admin != null) {
          Configuration config = admin.getConfiguration(pid);
          config.update(updatingProps);
        } else if (getDebug()) {
          debug("ConfigurationAdmin is not available", null);
        }
      } catch (Throwable t) {
        error(t.getMessage(), t);
      } finally {
        // The service is released only if it was obtained; a null reference or a null service
        // means there is nothing to release.
        if (admin != null) {
          try {
            bc.ungetService(ref);
          } catch (IllegalStateException e) {
            //The BundleContext has been closed.
          }
        }
      }
    }
  }

  private boolean setLogLevel(Object value) throws ConfigurationException {
    if (!(value instanceof Integer)) {
      throw new ConfigurationException(LOG_LEVEL_ID, "The value must be instance of Integer");
    }
    int logLevel = ((Integer) value).intValue();
    setLogLevel(logLevel);
    // 4 is the debug log level
    return 4 == logLevel;
  }

  private void setPrintLevel(Object value) throws ConfigurationException {
    if (!(value instanceof Integer)) {
      throw new ConfigurationException(LOG_PRINT_LEVEL_ID, "The value must be instance of Integer");
    }
    int logLevel = ((Integer) value).intValue();
    setPrintLevel(logLevel);
  }

  private void setDebugProperty(String property, Object value, boolean hasDebug,
      AttributeDefinition[] attributes) throws ConfigurationException {
    // Non-Boolean values, meaning unrelated configuration keys, are ignored.
    if (!(value instanceof Boolean)) {
      return;
    }

    String name = property;
    if (attributes != null) {
      for (int i = 0; i < attributes.length; i++) {
        // The metatype display name, if one is found, becomes part of the message prefix;
        // otherwise the raw key is used.
        if (attributes[i].getID().equals(property)) {
          name = attributes[i].getName();
          break;
        }
      }
    }

    getProp(property, name).setDebug(hasDebug && ((Boolean) value).booleanValue());
  }

  /**
   * Logs the error message.
   *
   * @param logObject
   *          Property which log level is checked.
   * @param message
   *          the log message.
   * @param t
   *          the Throwable exception.
   */
  public void logError(ManagedLogObject logObject, String message, Throwable t) {
    error(logObject.formatMessage(message), t);
  }

  /**
   * Logs the warning message.
   *
   * @param logObject
   *          Property which log level is checked.
   * @param message
   *          the log message.
   * @param t
   *          the Throwable exception.
   */
  public void logWarning(ManagedLogObject logObject, String message, Throwable t) {
    warning(logObject.formatMessage(message), t);
  }

  /**
   * Logs the info message.
   *
   * @param logObject
   *          Property which log level is checked.
   * @param message
   *          the log message.
   */
  public void logInfo(ManagedLogObject logObject, String message) {
    info(logObject.formatMessage(message));
  }

  /**
   * Logs the debug message.
   *
   * @param logObject
   *          Property which log level is checked.
   * @param message
   *          the log message.
   * @param t
   *          the Throwable exception.
   */
  public void logDebug(ManagedLogObject logObject, String message, Throwable t) {
    // Only the debug level checks a per-category flag; error, warning and info always reach the
    // base log.
    if (logObject.hasDebug()) {
      debug(logObject.formatMessage(message), t);
    }
  }

  /**
   * Creates Property object.
   *
   * @param id
   *          the property id.
   * @return Property object.
   */
  public ManagedLogObject createLogObject(String id) {
    return new ManagedLogObject(id, null, getLogHeader());
  }

  private ManagedLogObject getProp(String id, String name) {
    ManagedLogObject logObject = getLogObject(id);
    if (logObject == null) {
      logObject = new ManagedLogObject(id, name, getLogHeader());
    } else {
      logObject.setDisplayMsgPrefix(getLogHeader(), name);
    }
    return logObject;
  }

  /**
   * Returns the log header.
   *
   * @return the log header.
   */
  protected abstract String getLogHeader();

  /**
   * Returns the property corresponding to the property id.
   *
   * @param id
   *          the property id.
   * @return the property corresponding to the property id.
   */
  protected abstract ManagedLogObject getLogObject(String id);

  /**
   * Creates log objects.
   */
  protected abstract void initLogObjects();

  /**
   * Clears all log property debug states to false.
   */
  protected abstract void clearPropertiesDebugState();

}
