/*
 * Reads and writes one Configuration Admin PID. start registers the instance as a ManagedService
 * for the PID, and each configuration push replaces properties and then calls the no-arg updated()
 * hook. get prefers a SECURITY-supplied override named pid + '.' + key, converted to the stored
 * value's type. set writes through ConfigurationAdmin, so it works only between start and stop.
 */
package com.zalnoren.mbs.services.things.agent.config;

import com.zalnoren.util.security.SecurityUtil;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class Config implements BundleActivator, ManagedService {

  public static final String NAMESPACE = "mbs.things.agent";

  private static final SecurityUtil SECURITY = new SecurityUtil(false);

  protected final String pid;
  /**
   * An override equal to this marker counts as absent, so the Configuration Admin value is used.
   */
  protected final String ignore;
  
  protected volatile BundleContext bc;
  protected volatile ServiceRegistration<ManagedService> sReg;
  /**
   * Starts empty so get works before the first push; volatile so readers see each replacing
   * dictionary.
   */
  protected volatile Dictionary<String, ?> properties = new Hashtable<String, Object>();

  public Config(String pid) {
    this.pid = pid;
    // Marker lookup: a PID-specific setting, else the namespace-wide one, else the literal
    // default.
    ignore = SECURITY.getProperty(pid + ".$ignore", SECURITY.getProperty(NAMESPACE + ".osgi.config.$ignore", "$ignore"));
  }

  // ---
  
  protected void updated() {
    // Nothing to do.
  }

  // ---
  // BundleActivator
  // ---
  
  @Override
  public void start(final BundleContext bc) {
    // Stopping first drops any earlier registration, so starting twice leaves one ManagedService
    // for this PID.
    stop(bc);
    this.bc = bc;
    Dictionary<String, Object> props = new Hashtable<String, Object>();
    props.put(Constants.SERVICE_PID, pid);
    sReg = AccessController.doPrivileged((PrivilegedAction<ServiceRegistration<ManagedService>>)() -> 
      bc.registerService(ManagedService.class, Config.this, props));
  }

  @Override
  public void stop(BundleContext bc) {
    if (sReg != null) {
      try {
        // Failures are ignored and sReg is cleared regardless, so stop can run repeatedly.
        sReg.unregister();
      } catch (Throwable t) {
        // empty
      } finally {
        sReg = null;
      }
    }
    this.bc = null;
  }

  // ---
  // ManagedService
  // ---
  
  @Override
  public void updated(Dictionary properties) throws ConfigurationException {
    // Configuration Admin passes null when no configuration exists; an empty table keeps getObject
    // free of null checks.
    if (properties == null) {
      this.properties = new Hashtable<String, Object>();
    } else {
      this.properties = properties;
    }
    updated();
  }

  // ---
  // Configuration stored value
  // ---
  
  public <T> T get(String key) {
    return get(key, null);
  }
  
  @SuppressWarnings("unchecked")
  public <T> T get(String key, T defaultValue) {
    // Unchecked cast: a wrong type shows up as a ClassCastException at the caller's assignment.
    T object = (T)getObject(key);
    if (object == null) {
      return defaultValue;
    }
    return object;
  }
  
  protected Object getObject(String key) {
    Object cmValue = properties.get(key);
    // For example, pid 'a.b' and key 'port' look up 'a.b.port'.
    String sysValue = SECURITY.getProperty(pid + "." + key);
    if (sysValue != null && !sysValue.equals(ignore)) {
      // No stored value means there is no type to match, so the override stays a String.
      if (cmValue == null) {
        return sysValue;
      } else {
        // The stored type picks the parser: stored Integer 5 with override '8' yields Integer 8,
        // while text such as 'x' throws NumberFormatException.
        if (cmValue instanceof Byte) {
          return Byte.parseByte(sysValue);
        } else if (cmValue instanceof Short) {
          return Short.parseShort(sysValue);
        } else if (cmValue instanceof Character) {
          // An empty override throws StringIndexOutOfBoundsException here.
          return sysValue.charAt(0);
        } else if (cmValue instanceof Integer) {
          return Integer.parseInt(sysValue);
        } else if (cmValue instanceof Float) {
          return Float.parseFloat(sysValue);
        } else if (cmValue instanceof Long) {
          return Long.parseLong(sysValue);
        } else if (cmValue instanceof Double) {
          return Double.parseDouble(sysValue);
        } else if (cmValue instanceof Boolean) {
          return Boolean.parseBoolean(sysValue);
        } else {
          return sysValue;
        }
      }
    } else {
      return cmValue;
    }
  }

  public void set(String key, Object value) throws IOException {
    Configuration config = getConfig();
    Dictionary<String, Object> props = config.getProperties();
    // A newly created configuration has no properties yet, so a fresh table is started.
    if (props == null) {
      props = new Hashtable<String, Object>();
    }
    if (value == null) {
      props.remove(key);
    } else {
      props.put(key, value);
    }
    // Pushing the dictionary makes Configuration Admin call updated(Dictionary) again, which
    // refreshes properties.
    config.update(props);
    // The value is also mirrored into System properties under the bare key, as its String form;
    // null removes it.
    if (value == null) {
      System.getProperties().remove(key);
    } else {
      System.setProperty(key, String.valueOf(value));
    }
  }
  
  public void set(Map<String, Object> values) throws IOException {
    Configuration config = getConfig();
    Dictionary<String, Object> props = config.getProperties();
    if (props == null) {
      props = new Hashtable<String, Object>();
    }
    // Null values remove keys, as in set(key, value), and one update covers the whole batch.
    for (Map.Entry<String, Object> e : values.entrySet()) {
      Object value = e.getValue();
      if (value == null) {
        props.remove(e.getKey());
      } else {
        props.put(e.getKey(), value);
      }
    }
    config.update(props);
    for (Map.Entry<String, Object> e : values.entrySet()) {
      Object value = e.getValue();
      if (value == null) {
        System.getProperties().remove(e.getKey());
      } else {
        System.setProperty(e.getKey(), String.valueOf(value));
      }
    }
  }
  
  /**
   * Throws IllegalStateException before start or after stop, or when no ConfigurationAdmin service
   * is available.
   */
  private Configuration getConfig() throws IOException {
    BundleContext bc = this.bc;
    if (bc == null) {
      throw new IllegalStateException("Not started!");
    }
    ServiceReference<ConfigurationAdmin> sRef = bc.getServiceReference(ConfigurationAdmin.class);
    if (sRef == null) {
      throw new IllegalStateException(ConfigurationAdmin.class.getName() + " is unavailable!");
    } else {
      ConfigurationAdmin cm = bc.getService(sRef);
      if (cm == null) {
        throw new IllegalStateException(ConfigurationAdmin.class.getName() + " is unavailable!");
      } else {
        Configuration config = cm.getConfiguration(pid);
        if (config == null) {
          throw new IllegalArgumentException("Configuration " + pid + " is unavailable!");
        } else {
          return config;
        }
      }
    }
  }
  
}
