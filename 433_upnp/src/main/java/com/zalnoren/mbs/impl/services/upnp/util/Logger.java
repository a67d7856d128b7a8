/*
 * Central logging and debug-switch registry for the UPnP driver. Static methods forward messages
 * to a Log created in init and dropped in free, so every logging call before init or after free
 * does nothing. Classes register named boolean debug switches through addDebugProperty, which
 * records them in parallel arrays and adds them to a ConfigurationAdmin configuration. The nested
 * ManagedLogger, registered in init, receives edits to that configuration, updates the switches
 * and the two global debug flags, and describes every switch as a boolean attribute for metatype
 * tooling. PROP_CHANGE_LOCK guards the arrays and the count across these paths.
 */
package com.zalnoren.mbs.impl.services.upnp.util;

import com.zalnoren.util.ref.Log;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;

public final class Logger {
  
  /**
   * Configuration PID shared by the ConfigurationAdmin lookup, the ManagedService registration and
   * the metatype definition.
   */
  private static final String PID = "mbs.upnp.managed.log";
  
  /**
   * The three keys are interned so updated0 can recognise the two global switch keys by reference
   * comparison after interning the incoming key.
   */
  final static String DEBUG_DEVICE_ERRORS = "mbs.upnp.debug.device.errors".intern();
  final static String ENABLE_DEBUG = "mbs.upnp.debug.enable".intern();
  final static String ENABLE_DEBUG_DUMP = "mbs.upnp.debug.console".intern();
  
  /**
   * Volatile, and each logging method copies it to a local first, so a concurrent free() cannot
   * null it between the check and the call.
   */
  private volatile static Log log;
  private static BundleContext bc;
  private static volatile ServiceRegistration msSr;

  /**
   * Receives configuration updates for PID and describes its properties; updates are run through
   * PrivilegedRunner before they touch the shared switch arrays.
   */
  static class ManagedLogger implements ManagedService, MetaTypeProvider, PrivilegedDispatcher{
    
    static class ObjectClassDef implements ObjectClassDefinition{

      /**
       * One boolean attribute per registered debug switch. Its name and ID are read from
       * dbgPropsNames at call time, so they follow later changes to that array. Cardinality 0
       * means a single value, and the empty string from validate means any value is accepted.
       */
      private static class AttrDef implements AttributeDefinition {
        private final int index;

        protected AttrDef() {
          index = 0;
        }

        AttrDef(int index) {
          super();
          this.index = index;
        }

        public String getName() {
          return Logger.dbgPropsNames[index];
        }

        public String getID() {
          return Logger.dbgPropsNames[index];
        }

        public String getDescription() {
          return null;
        }

        public int getCardinality() {
          return 0;
        }

        public int getType() {
          return BOOLEAN;
        }

        public String[] getOptionValues() {
          return null;
        }

        public String[] getOptionLabels() {
          return null;
        }

        public String validate(String value) {
          return "";
        }

        public String[] getDefaultValue() {
          return new String[] {"false"};
        }
      }
      /**
       * Attribute for the two global switches, with its own name and description; id is left
       * writable because getAttributeDefinitions replaces it after sorting.
       */
      private static class AttrDefEx extends AttrDef {

        public String id;
        private final String desc;
        private final String name;

        public AttrDefEx(String id, String desc, String name) {
          super();
          this.id = id;
          this.desc = desc;
          this.name = name;
        }

        public String getName() {
          return name;
        }

        public String getID() {
          return id;
        }

        public String getDescription() {
          return desc;
        }
      }

      public String getName() {
        return "UPnP Driver Managed Log Configuration";
      }

      public String getID() {
        return PID;
      }

      public String getDescription() {
        return null;
      }

      /**
       * The filter is ignored: every call builds a fresh array of all registered switches plus the
       * two global ones, under the lock so the count and names cannot change midway. Example: with
       * 3 switches the array has 5 entries, and the entries at index 0 and 1 are then given the
       * ids ENABLE_DEBUG and ENABLE_DEBUG_DUMP.
       */
      public AttributeDefinition[] getAttributeDefinitions(int filter) {
        AttributeDefinition[] defs;
        synchronized (PROP_CHANGE_LOCK) {
          defs = new AttributeDefinition[dbgPropsCount + 2];
          for (int i = 0; i < dbgPropsCount; i++) {
            final int attrIndex = i;
            defs[i] = new AttrDef(attrIndex);
          }
          defs[defs.length - 2] = new AttrDefEx("1", "Enables the debugging. " +
              "To enable debug at all you need to have this and one or more of the others set to true",
              "Enable UPnP driver debug.");
          defs[defs.length - 1] = new AttrDefEx("2", "Print all debug.",
              "Enable UPnP driver debug to be printed in the console");
          // the temporary ids "1" and "2" sort to the front, then get their real ids
          Arrays.sort(defs, new Comparator(){
            public int compare(Object o1, Object o2) {
              AttributeDefinition a1 = (AttributeDefinition) o1;
              AttributeDefinition a2 = (AttributeDefinition) o2;
              return (a1.getID().compareTo(a2.getID()));
            }
          });
          ((AttrDefEx) defs[0]).id = ENABLE_DEBUG;
          ((AttrDefEx) defs[1]).id = ENABLE_DEBUG_DUMP;
        }
        return defs;
      }

      public InputStream getIcon(int size) throws IOException {
        return null;
      }

    }

    /**
     * Only the PID has a definition; the locale is ignored and any other id yields null.
     */
    public ObjectClassDefinition getObjectClassDefinition(String id, String locale) {
      if (PID.equals(id)) {
        return new ObjectClassDef();
      }
      return null;
    }

    public String[] getLocales() {
      return null;
    }

    /**
     * A ConfigurationException from the update passes through unchanged; every other exception is
     * wrapped in a new ConfigurationException that keeps the cause.
     */
    public void updated(Dictionary properties) throws ConfigurationException {
      try {
        PrivilegedRunner.doPrivileged(null, this, 0, properties);
      } catch (ConfigurationException ce) {
        throw ce;
      } catch (Exception e) {
        throw new ConfigurationException(null, "Log configuration update fail.", e);
      }
    }

    /**
     * A null dictionary clears every registered switch and its name, resets the count and turns
     * both global flags off. Otherwise each key except service.pid is applied: a value enables its
     * switch only when its text, lowercased, is "true", so Boolean.TRUE and "TRUE" both enable it
     * and anything else disables it.
     */
    private void updated0(Dictionary properties) throws ConfigurationException {
      synchronized (PROP_CHANGE_LOCK) {
        if (null == properties) {
          for (int i = 0; i < dbgPropsCount; i++) {
            dbgProps[i] = false;
            dbgPropsNames[i] = null;
          }
          dbgPropsCount = 0;
          setDebug(false);
          onConsole(false);
          return;
        }
        Enumeration en = properties.keys();
        while (en.hasMoreElements()) {
          String key = en.nextElement().toString();
          if (key.equals(Constants.SERVICE_PID)) {
            continue;
          }
          boolean found = false;
          for (int i = 0; i < dbgPropsCount; i++) {
            if (key.equals(dbgPropsNames[i])) {
              dbgProps[i] = "true".equals(properties.get(key).toString().toLowerCase());
              found = true;
              break;
            }
          }
          // Keys that are neither registered nor one of the two globals are registered here, and a
          // later addDebugProperty for the same name returns this same index.
          if (!found) {
            if (key.intern() == ENABLE_DEBUG) {
              setDebug("true".equals(properties.get(key).toString().toLowerCase()));
            } else if (key.intern() == ENABLE_DEBUG_DUMP) {
              onConsole("true".equals(properties.get(key).toString().toLowerCase()));
            } else {
              int x = addDebugProperty(key);
              dbgProps[x] = "true".equals(properties.get(key).toString().toLowerCase());
            }
          }
        }
      }
    }

    /**
     * The first argument is the dictionary handed over in updated; the type and the other
     * arguments are not used.
     */
    public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4)
        throws ConfigurationException {
      updated0((Dictionary) arg1);
      return null;
    }
  }

  /**
   * Single instance registered in init and unregistered by free.
   */
  private static ManagedService ms = new ManagedLogger();
  
//=========================================== Default debug properties ==========================
  
  public static boolean DEBUG = false;
  /**
   * Console printing flag, set through onConsole(boolean), which also raises the print level.
   */
  public static boolean onConsole = false;
  public static boolean measurements = false;
  public static boolean debugDeviceErrors;
  
  /**
   * Parallel arrays indexed by the value addDebugProperty returns; only the first dbgPropsCount
   * entries are in use, out of a fixed capacity of 250.
   */
  public static boolean[] dbgProps = new boolean[250];
  public static String[] dbgPropsNames = new String[250];
  public static volatile int dbgPropsCount = 0;

  /**
   * Set by init when ENABLE_DEBUG is on, so switches registered afterwards start enabled too.
   */
  private static boolean debugAll = false;
  
  static boolean showFullTrace = true;
    
  /**
   * This object must be used as lock for property operations.
   */
  final static Object PROP_CHANGE_LOCK = new Object();
  
  /*
   * Types of info that needs to be printed.
   */
  public static final int TYPE_DEBUG = 0;
  public static final int TYPE_ERROR = 1;
  /**
   * TYPE_DEBUG_ERROR is logged as an error unless debugDeviceErrors is set, in which case it goes
   * to debug.
   */
  public static final int TYPE_DEBUG_ERROR = 4;
  public static final int TYPE_WARNING = 2;
  public static final int TYPE_INFO = 3;
  
  /**
   * Must run before logging does anything, since it creates the Log. The device-errors flag
   * defaults to true when its property is absent. It then seeds the configuration with the two
   * global switches and every switch registered so far, and only after that registers the managed
   * service. Example: with switches A and B registered and ENABLE_DEBUG set, the arrays passed on
   * are [ENABLE_DEBUG, ENABLE_DEBUG_DUMP, A, B] with values [true, dump value, true, true].
   */
  public static void init(BundleContext bc){
    measurements = PropertiesAccess.getBoolean("mbs.measurements.full") ||
        PropertiesAccess.getBoolean("mbs.measurements.bundles");

    synchronized (PROP_CHANGE_LOCK) {
      Logger.bc = bc;
      log = new Log(bc);
      String debugDeviceErrorsProp = PropertiesAccess.getProperty(DEBUG_DEVICE_ERRORS);
      debugDeviceErrors = null == debugDeviceErrorsProp ? true :
          Boolean.valueOf(debugDeviceErrorsProp).booleanValue();

      final boolean[] allDebugPropValues = new boolean[2 + dbgPropsCount];
      final String[] allDebugPropNames = new String[allDebugPropValues.length];

      allDebugPropNames[0] = ENABLE_DEBUG;
      if (PropertiesAccess.getBoolean(ENABLE_DEBUG)){
        allDebugPropValues[0] = true;
        debugAll = true;
        for (int i = 0; i < dbgPropsCount; i++) {
            dbgProps[i] = true;
        }
      }

      allDebugPropNames[1] = ENABLE_DEBUG_DUMP;
      allDebugPropValues[1] = PropertiesAccess.getBoolean(ENABLE_DEBUG_DUMP);

      if (dbgPropsCount > 0) {
        System.arraycopy(dbgPropsNames, 0, allDebugPropNames, 2, dbgPropsCount);
        System.arraycopy(dbgProps, 0, allDebugPropValues, 2, dbgPropsCount);
      }

      updateConfig(allDebugPropNames, allDebugPropValues, allDebugPropValues.length);
    }
    Hashtable props = new Hashtable(1, 1);
    props.put(Constants.SERVICE_PID, PID);
    msSr = bc.registerService(new String[] {ManagedService.class.getName(),
                                            MetaTypeProvider.class.getName()},
                                            ms, props);
  }

  /**
   * Only keys missing from the stored configuration are added, so values already in
   * ConfigurationAdmin win over property defaults, and the configuration is written only when at
   * least one key was added. It does nothing before init sets bc or while no ConfigurationAdmin
   * service is present; an IOException leaves the configuration unchanged.
   */
  private static void updateConfig(String[] debugPropNames, boolean[] debugPropValues, int count) {

    if (bc != null) {
      ServiceReference serviceRef = bc.getServiceReference(ConfigurationAdmin.class.getName());
      if (serviceRef != null) {
        ConfigurationAdmin configAdmin = (ConfigurationAdmin) bc.getService(serviceRef);
        if (configAdmin != null) {
          try {
            Configuration config = configAdmin.getConfiguration(PID);
            Dictionary props = config.getProperties();
            if (props == null) {
              props = new Hashtable();
            }
            boolean hasnew = false;
            for (int i = 0; i < count; i++) {
              Object val = props.get(debugPropNames[i]);
              if (val == null) {
                hasnew = true;
                props.put(debugPropNames[i], debugPropValues[i] ? Boolean.TRUE : Boolean.FALSE);
              }
            }
            if (hasnew) {
              config.update(props);
            }
          } catch (IOException x) {
            // do nothing
          }
        }
        // Releases the reference obtained above, whether or not the service object was available.
        bc.ungetService(serviceRef);
      }
    }
  }

  /**
   * After this every logging method finds log null and does nothing until init runs again.
   */
  public static void free(){
    if (msSr != null) {
      msSr.unregister();
      msSr = null;
    }
    if (log != null) {
      log.close();
      log = null;
    }
  }
  
  /**
   * Enabling sets the Log level to 4; disabling sets it to its current value, so the level is left
   * where it was.
   */
  public static void setDebug(boolean debug) {
    DEBUG = debug;
    Log logLocal = log;
    if (null != logLocal) {
      logLocal.setLogLevel(DEBUG ? 4 : logLocal.getLogLevel());
    }
  }
  
  /**
   * Same pattern for the print level: 4 when enabled, unchanged when disabled.
   */
  public static void onConsole(boolean b) {
    onConsole = b;
    Log logLocal = log;
    if (null != logLocal) {
      logLocal.setPrintLevel(onConsole ? 4 : logLocal.getPrintLevel());
    }
  }

  public static void trace(int type, String file, int line,
      String className, String method, String message) {
    trace(type, file, line, className, method, message, null);
  }

  public static void trace(int type, String file, int line, 
      String className, String method, String message, Throwable ex) {
    StringBuilder ss = new StringBuilder();
    ss.append('[').append(file).append(':').append(line).append("][").append(className).append("::")
        .append(method).append("] - ").append(message);
    switch (type) {
      case TYPE_DEBUG:
        debug(ss.toString(), ex);
        break;
      case TYPE_ERROR:
        error(ss.toString(), ex, false);
        break;
      case TYPE_WARNING:
        warning(ss.toString(), ex);
        break;
      case TYPE_INFO:
        info(ss.toString());
        break;
      case TYPE_DEBUG_ERROR:
        error(ss.toString(), ex, true);
        break;
      default:
    }
  }
  
  /**
   * Appends the elapsed time to the caller's buffer, e.g. " took 15ms", so the buffer itself is
   * changed; nothing is appended when no Log exists.
   */
  public static void measure(StringBuilder messageBuffer, long elapsedTimeMillis) {
    Log logLocal = log;
    if (null != logLocal) {
      messageBuffer.append(" took ").append(elapsedTimeMillis).append("ms");
      logLocal.measure(messageBuffer.toString());
    }
  }
  
  public static void debug(String message, Throwable ex) {
    Log logLocal = log;
    if (logLocal != null) {
      logLocal.debug(message, ex);
    }
  }

  public static void info(String message) {
    Log logLocal = log;
    if (logLocal != null) {
      logLocal.info(message);
    }
  }

  public static void warning(String message, Throwable ex) {
    Log logLocal = log;
    if (logLocal != null) {
      logLocal.warning(message, ex);
    }
  }

  /**
   * Device errors flagged with debugError are demoted to debug when debugDeviceErrors is on.
   */
  public static void error(String message, Throwable error, boolean debugError) {
    Log logLocal = log;
    if (logLocal != null) {
      if (debugError && debugDeviceErrors) {
        logLocal.debug(message, error);
      } else {
        logLocal.error(message, error);
      }
    }
  }
  
  /**
   * Registering a name twice returns the existing index. A new switch starts from its system or
   * OSGi property, or true when debugAll is set, and is then added to the configuration; the
   * returned index is the slot to pass to isEnabled. Example: with 2 switches registered, a new
   * name takes slot 2 and the count becomes 3.
   */
  public static int addDebugProperty(String prop) {
    synchronized (PROP_CHANGE_LOCK) {
      for (int i = 0; i < dbgPropsCount; i++) {
        if (prop.equals(dbgPropsNames[i])) {
          return i;
        }
      }

      dbgProps[dbgPropsCount] = PropertiesAccess.getBoolean(prop);
      if (debugAll) {
        dbgProps[dbgPropsCount] = true;
      }
      dbgPropsNames[dbgPropsCount] = prop;
      dbgPropsCount++;
      updateConfig(dbgPropsNames, dbgProps, dbgPropsCount);
      return dbgPropsCount - 1;
    }
  }
  
  /**
   * Rereads each switch value from properties under the lock.
   */
  public static void importDebugProperties() {
    synchronized (PROP_CHANGE_LOCK) {
      if (dbgProps != null) {
        for (int i = 0; i < dbgPropsNames.length; i++) {
          dbgProps[i] = PropertiesAccess.getBoolean(dbgPropsNames[i]);
        }
      }
    }
  }
  
  /**
   * Reads without the lock; index is the value returned by addDebugProperty.
   */
  static boolean isEnabled(int index) {
    return dbgProps[index];
  }

  /**
   * Dictionaries and arrays, including primitive arrays, get element-by-element text; anything
   * else uses String.valueOf.
   */
  public static String toString(Object obj) {
    if (obj instanceof Dictionary) {
      return toString((Dictionary)obj);
    }
    if (obj.getClass().isArray()) {
      return getArrayString(obj);
    }
    return String.valueOf(obj);
  }
  
  /**
   * A key or value that is the dictionary itself prints as "this dictionary" instead of recursing
   * forever. The empty check lets the loop call nextElement before hasMoreElements. Example: key a
   * mapped to 1 and b mapped to a two-element array give {a=1, b=[x, y]}.
   */
  private static String toString(Dictionary dict) {
    if (null == dict) {
      return "null dictionary";
    }
    if (dict.isEmpty()) {
      return "{}";
    }
    StringBuilder result = new StringBuilder();
    result.append('{');
    Enumeration dictKeys = dict.keys();
    for (;;) {
      Object currentKey = dictKeys.nextElement();
      result.append(currentKey == dict? "this dictionary": toString(currentKey)).append('=');
      Object currentValue = dict.get(currentKey);
      result.append(currentValue == dict? "this dictionary": toString(currentValue));
      if (dictKeys.hasMoreElements()) {
        result.append(", ");
      } else {
        break;
      }
    }
    result.append('}');
    return result.toString();
  }
  
  /**
   * Elements are read by reflection and appended with their own toString, so nested arrays are not
   * expanded; e.g. int[]{1, 2} gives "[1, 2]" and an empty array gives "[]".
   */
  private static String getArrayString(Object arr) {
    if (null == arr) {
      return "null array";
    }
    final int lastArrayIndex = Array.getLength(arr) - 1;
    if (-1 == lastArrayIndex) {
      return "[]";
    }
    StringBuilder result = new StringBuilder();
    result.append('[');
    for (int i = 0;;) {
      result.append(Array.get(arr, i));
      if (i < lastArrayIndex) {
        result.append(", ");
        ++i;
      } else {
        break;
      }
    }
    result.append(']');
    return result.toString();
  }
  
  /**
   * Not instantiable; all members are static.
   */
  private Logger() { }
  
}
