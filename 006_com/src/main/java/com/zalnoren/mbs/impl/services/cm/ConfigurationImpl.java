package com.zalnoren.mbs.impl.services.cm;

import com.zalnoren.mbs.impl.services.cm.event.ConfigurationEventsManager;
import com.zalnoren.util.io.ExternalizableDictionary;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of Configuration.
 */
class ConfigurationImpl implements Configuration {
  
  private static final Logger logger = LoggerFactory.getLogger(ConfigurationImpl.class);
  
  /**
   * factory servicePId, used if the configuration corresponds to a service corresponding factory.
   */
  String fPid;

  /**
   * servicePid.
   */
  String pid;

  /**
   * The service's Bundle location. Can be null.
   */
  String location;

  /**
   * Cleared when the configuration is unbound in setBundleLocation0.
   */
  ServiceReference<?> associatedRef = null;

  /** dictionary of properties */
  ExternalizableDictionary props;

  /**
   * state, marks bind when service is created but not registered.
   */
  static final int EXPLICIT_BIND = 0;

  /**
   * state, marks bind on some service when it is created and registered.
   */
  static final int IMPLICIT_BIND = 1;

  /**
   * state, marks configuration as deleted.
   */
  static final int DELETED = 2;

  /**
   * state, marks configuration as notbinded.
   */
  static final int NO_BIND = 4;

  /**
   * configuration state, used to distinct different states of configuration, binded, notbinded,
   * deleted.
   */
  int state = EXPLICIT_BIND;

  /**
   * change counter, see {@link Configuration#getChangeCount()}.
   */
  private long changeCount = 0;

  /**
   * location of the bundle which obtained this configuration.
   */
  String callerLocation;
  
  /** MSP (ManagedServiceProcessor) instance.*/
  
  private ManagedServiceProcessor msp = ManagedServiceProcessor.getInstance();
  
  /** Instance of configuration events manager. */

  private ConfigurationEventsManager eventMgr = ConfigurationEventsManager.getInstance();
  /**
   * ConfigurationImpl constructor.
   * 
   * @param fPid
   * @param pid
   * @param location
   * @param state
   * @param callerLocation
   */
  ConfigurationImpl(String fPid, String pid, String location, int state, String callerLocation) {
    // Properties stay null until the first update with a dictionary, so getProperties returns null
    // until then.
    this(fPid, pid, location, state, callerLocation, null);
  }

  /** Creates a configuration with the given properties. */
  ConfigurationImpl(String fPid, String pid, String location, int state, 
                    String callerLocation, ExternalizableDictionary props) {
    this.fPid = fPid;
    this.location = location;
    this.state = state;
    this.pid = pid;
    this.callerLocation = callerLocation;
    this.props = props;
  }

  /** {@inheritDoc} */
  @SuppressWarnings("unchecked")
  public Dictionary<String, Object> getProperties() {
    assertNotDeleted();
    // A clone is handed out so changes by the caller do not reach the cached properties.
    return props == null ? null : (Dictionary<String, Object>) props.clone();
  }

  /** {@inheritDoc}. */
  public void delete() throws IOException {
    // delete is protected operation, CMSecurityUtil provides cleanest way to use
    // current context.
    if (CMActivator.security) {
      try {
        // IllegalStateException from deleting an already deleted configuration passes through
        // unwrapped. Other non-IO failures become IOException.
        CMSecurityUtil.doPrivileged(3, this);
      } catch (final IOException ioExc) {
        throw ioExc;
      } catch (final IllegalStateException isExc) {
        throw isExc;
      } catch (final Exception exc) {
        throw new IOException(exc.toString());
      }
    } else {
      delete0();
    }
    // The CM_DELETED event is queued only after deletion completed without an exception.
    eventMgr.addEvent(ConfigurationEvent.CM_DELETED, fPid, pid);
  }

  /**
   * Implements {@link Configuration#delete()}.
   * 
   * @throws IOException
   */
  void delete0() throws IOException {

    // A second delete fails here with IllegalStateException.
    assertNotDeleted();
    CMActivator.storage.ensureStorageInit();

    synchronized (CMActivator.configLock) {
      // Removed from both tables before the search below, so findBestMatchingConf cannot return
      // this configuration.
      props = null;
      ConfigurationAdminImpl.configs.remove(pid);

      if (fPid != null) {
        List<ConfigurationImpl> cfs = ConfigurationAdminImpl.configsF.get(fPid);
        if (cfs != null) {
          cfs.remove(this);
        }
      }
      
      // One-element array used as an out parameter of searchForService. If it stays -1, every
      // reference passes the i >= tPidInd[0] test.
      int[] tPidInd = new int[] {-1};

      ServiceReference<?>[] sRef = CMUtil.searchForService(this, tPidInd);

      if (sRef != null) {
        Bundle b;
        ConfigurationImpl config;
        int index;

        for (int i = 0; i < sRef.length; i++) {
          b = sRef[i].getBundle();
  
          if (b != null && CMUtil.checkLocation(this, null, b)) {
            // for a non-factory pid look for another configuration targeted
            // at this bundle (pid|name|version|location)
            config = null;
            String tPid = fPid != null ? fPid : pid;
            // Only a non-factory PID containing '|' falls back to a less specific configuration
            // for the bundle.
            if (fPid == null && i >= tPidInd[0] && ((index = tPid.indexOf('|')) >= 0)) {
              config =
                  findBestMatchingConf(index < 0 ? tPid : tPid.substring(0, index), b);
            }
  
            // With a fallback, the service gets the fallback's properties and code 0. Otherwise it
            // gets null properties and code 1.
            msp.processCMEvent(new CMEvent(this,
                  config != null ? config.props : null,
              config != null ? (byte) 0 : (byte) 1, sRef[i]));
          }
        }
      }

      // Marked DELETED only after the services were notified. The stored copy is removed only when
      // storage is present.
      this.state = ConfigurationImpl.DELETED;
      if (CMActivator.storage != null) {
        CMActivator.storage.deleteConfiguration(this);
      }
    }
  }

  /**
   * Find configuration with matching PID for specified bundle.
   * 
   * @param pid
   * @param b
   * @return Configuration best for binding to pid and bundle
   */
  private ConfigurationImpl findBestMatchingConf(String pid, Bundle b) {
    // Example: pid "a", bundle "b", version "1.0.0", location "loc" tries "a|b|1.0.0|loc", then
    // "a|b|1.0.0", "a|b" and "a". The first cached match wins.
    String tPid = new StringBuffer(pid).append('|').append(b.getSymbolicName()).append('|')
        .append(b.getVersion().toString()).append('|').append(b.getLocation()).toString();
    int index;
    ConfigurationImpl config = null;
    synchronized (ConfigurationAdminImpl.configs) {
      while (tPid.length() > 0) {
        config = ConfigurationAdminImpl.configs.get(tPid);
        if (config != null) {
          return config;
        } else {
          index = tPid.lastIndexOf('|');
          // Stops after trying the bare pid, which has no '|' left.
          if (index < 0) {
            break;
          } else {
            tPid = tPid.substring(0, index);
          }
        }
      }
    }
    return null;
  }

  /**
   * Sets Location from ManagedService.
   * 
   * @param bundleLocation location
   * @param updateManagedServices true, if managedServices should be updated
   * @throws IOException
   */
  void setLocation(String bundleLocation, boolean updateManagedServices) throws IOException {
    // An unchanged location (both null or equal) is a no-op: nothing is stored and no services are
    // notified.
    if (bundleLocation == null && location == null || bundleLocation != null
        && bundleLocation.equals(location)) {
      return;
    }
    String oldLocation = location;
    location = bundleLocation;
    // Stored before services are notified. The old location is passed on so services of the
    // previously bound bundle are also reached.
    CMActivator.storage.storeConfiguration(this, (byte) 2);
    if (updateManagedServices) {
      updateAllManagedServices(oldLocation);
    }
  }

  /**
   * Sets bundle location. This method is used by {@link Configuration#setBundleLocation(String)}.
   * 
   * @param bundleLocation
   * @param newLocation
   */
  private void setBundleLocation(String bundleLocation, String newLocation) {
    assertNotDeleted();

    if (CMActivator.security) {

      // The caller needs permission for the new location. If the configuration is bound to another
      // location, the caller needs permission for that one too.
      CMSecurityUtil.checkPermission(bundleLocation, newLocation);

      if (bundleLocation != null && !bundleLocation.equals(location)) {
        CMSecurityUtil.checkPermission(bundleLocation, location);
      }

      try {
        CMSecurityUtil.doPrivileged(4, this, newLocation);
      } catch (Exception e) {
        logger.error("[CM]IOException while setting bundle location!", e);
      }
    } else {
      setBundleLocation0(newLocation);
    }

  }

  /**
   * Sets bundle location.
   * 
   * @param newLocation
   */
  void setBundleLocation0(String newLocation) {
    try {
      synchronized (CMActivator.configLock) {
        String oldLocation = location;
        if (newLocation == null) {
          // Unbinding an unbound configuration returns early with no event, but the finally still
          // stores it.
          if (state == ConfigurationImpl.NO_BIND) {
            return;
          }

          state = ConfigurationImpl.NO_BIND;
          location = null;
          // configuration is stored as no bind state and location null
          CMActivator.storage.storeConfiguration(this, (byte) 3);
          // associateLocation may bind the configuration again, so location can be non-null in the
          // check below.
          CMUtil.associateLocation(this, true);
          // if there is associated service is called UPDATE.
          // provided here because of associated service in case of bind to new location
          // will be called async

          if (props != null && location != null && !location.equals(oldLocation)) {
            // Reached only when associateLocation bound it to a location other than the old one.
            // The previously associated service then receives the properties.
            msp.processCMEvent(new CMEvent(this,
                (ExternalizableDictionary) props.clone(), (byte) 0,
                associatedRef));
          }
          associatedRef = null;
          updateAllManagedServices(oldLocation);
        } else {
          // A configuration not explicitly bound becomes EXPLICIT_BIND and is stored even if the
          // location stays the same. In that case setLocation does nothing more.
          if (state != ConfigurationImpl.EXPLICIT_BIND) {
            state = ConfigurationImpl.EXPLICIT_BIND;
            // configuration is stored as explicit bind
            CMActivator.storage.storeConfiguration(this, (byte) 1);
            setLocation(newLocation, true);
          } else {
            // Already explicit with the same location: nothing changes and no event is sent.
            if (newLocation == null && location == null || newLocation != null
                && newLocation.equals(location)) {
              return;
            }
            setLocation(newLocation, true);
          }
        }
      }
      // Reached only when there was no early return and no exception.
      eventMgr.addEvent(ConfigurationEvent.CM_LOCATION_CHANGED, fPid, pid);
    } catch (Exception e) {
      logger.error("[CM]IOException while setting bundle location!", e);
    } finally {
      try {
        // Runs on every path, including early returns and failures.
        CMActivator.storage.storeConfiguration(this, (byte) 3);
    } catch (IOException exc) {
      logger.error("[CM] Error while storing configuration with PID: {0}", this, exc);
    }
  }
  }

  /**
   * This method is used by ManagedServiceFactory to call
   * {@link ManagedService#updated(Dictionary)} If ManagedService's bundle location is not match the
   * location of the configuration, {@link ManagedService#updated(Dictionary)} for all
   * ManagedServices associated with factory configuration are called with parameter
   * (null).Otherwise it is called with Dictionary parameter.
   * 
   * @param sRef - ServiceReference of ManagedService
   * @param props - dictionary parameter
   * @throws IOException
   */
  void callBackManagedService(ServiceReference<?> sRef, Dictionary<String, ?> props)
      throws IOException {
    // update() passes null properties. Stored properties and the change count then stay as they
    // are, and services are only notified again.
    synchronized (CMActivator.configLock) {
      if (props != null) {
        if (this.props == null) {
          // Two extra slots for service.pid and the factory PID added by loadServiceProperties.
          this.props = new ExternalizableDictionary(props.size() + 2);
        } else {
          this.props.clear();
        }
        this.props.copyFrom(props);
        loadServiceProperties(this.props);
        // persist properties
        CMActivator.storage.storeConfiguration(this, (byte) 4);
        // The count rises only after the properties were stored; a storage failure leaves it
        // unchanged.
        changeCount++;
      }
  
      // Without a reference every matching managed service is notified; otherwise only sRef is.
      if (sRef == null) {
        updateAllManagedServices(null);
      } else {
        msp.processCMEvent(new CMEvent(this,
              this.props != null ? (ExternalizableDictionary) this.props.clone() : null,
            (byte) 0, sRef));
      }
    }
  }

  /**
   * Called when the location of the configuration is changed, all ManagedServices associated with
   * factory configuration have to be unregistered and registered again.
   * 
   * @param oldLocation
   * @throws IOException
   */
  private void updateAllManagedServices(String oldLocation) throws IOException {
    ServiceReference<?>[] sRefs = CMUtil.searchForService(this, null);

    if (sRefs != null) {
      for (int i = 0; i < sRefs.length; i++) {
        Bundle b = sRefs[i].getBundle();
        if (b == null) {
          continue;
        }
        // A factory configuration without properties is not sent to the matching bundle. Services
        // of the old location get null properties, with code 1 for factory PIDs and 0 for plain
        // PIDs.
        if ((fPid == null || props != null) && CMUtil.checkLocation(this, null, b)) {
          msp.processCMEvent(new CMEvent(this,
              props != null ? (ExternalizableDictionary) props.clone() : null,
              (byte) 0, sRefs[i]));
        } else if (oldLocation != null && CMUtil.checkLocation(null, oldLocation, b)) {
          msp.processCMEvent(new CMEvent(this, null,
              fPid != null ? (byte) 1
                  : (byte) 0, sRefs[i]));
        }
      }
    }
  }

  /**
   * Sets properties for Managed Service associated with this configuration.
   * 
   * @param d
   */
  private void loadServiceProperties(ExternalizableDictionary d) {

    if (d == null) {
      return;
    }

    // These keys override any values the caller put under service.pid or the factory PID key.
    d.put(Constants.SERVICE_PID, pid);

    if (fPid != null) {
      d.put(ConfigurationAdmin.SERVICE_FACTORYPID, fPid);
    }
  }

  /**
   * Asserts that this configuration is not DELETED.
   * 
   * @throws IllegalStateException - if configuration is DELETED
   */
  private void assertNotDeleted() {
    if (state == ConfigurationImpl.DELETED) {
      throw new IllegalStateException("Error deleting configuration {0}!");
    }
  }

  /**
   * Checks security permissions and returns the location.
   * 
   * @param bundleLocation
   * @throws SecurityException
   */
  private String getBundleLocation(String bundleLocation) throws SecurityException {
    assertNotDeleted();
    CMSecurityUtil.checkPermission(bundleLocation, location);

    return location;
  }

  /** {@inheritDoc} */
  public void update() throws IOException {
    assertNotDeleted();
    callBackManagedService(null, null);
  }

  /** {@inheritDoc} */
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if ((o == null) || !(o instanceof ConfigurationImpl)) {
      return false;
    }

    // Identity is the PID alone, so the factory list removal in delete0 removes an entry with the
    // same PID.
    return ((ConfigurationImpl) o).pid.equals(pid);
  }

  /** {@inheritDoc} */
  public int hashCode() {
    return pid.hashCode();
  }

  /** {@inheritDoc} */
  public void update(Dictionary<String, ?> properties) throws IOException {
    assertNotDeleted();
    
    // One value of a wrong type rejects the whole update before anything is stored.
    if (!isCorrectType(properties)) {
      throw new IllegalArgumentException("Properties contain incorrect type!");
    }

    callBackManagedService(null, properties);
    eventMgr.addEvent(ConfigurationEvent.CM_UPDATED, fPid, pid);
  }

  /** {@inheritDoc} */
  public String getFactoryPid() {
    assertNotDeleted();

    return fPid;
  }

  /** {@inheritDoc} */
  public String getPid() {
    assertNotDeleted();
    return pid;
  }

  /** Checks if the class name denotes an allowed basic type. */
  private boolean isBasicClass(String name) {
    // The one-letter names are primitive element codes as they appear in array class names, e.g.
    // "I" from int[] ("[I").
    return (name.equals(String.class.getName())) || (name.equals(Integer.class.getName()))
        || (name.equals(Long.class.getName())) || (name.equals(Float.class.getName()))
        || (name.equals(Double.class.getName())) || (name.equals(Byte.class.getName()))
        || (name.equals(Short.class.getName())) || (name.equals(Character.class.getName()))
        || (name.equals(Boolean.class.getName())) || (name.equals("I")) || (name.equals("J"))
        || (name.equals("C")) || (name.equals("S")) || (name.equals("D")) || (name.equals("F"))
        || (name.equals("B")) || (name.equals("Z"));
  }

  /** Checks if arr is correct array. */
  @SuppressWarnings("unchecked")
  private boolean isCorrectArray(String className, Object arr) {

    // Example: "[Ljava.lang.String;" gives "java.lang.String", while "[I" and "[[I" both give "I".
    int i = className.indexOf('L');

    if (i > 0) {
      className = className.substring(i + 1, className.length() - 1);
    } else {
      className = className.substring(className.length() - 1);
    }

    // Arrays of Vector pass if every non-null element vector holds allowed values; null elements
    // are allowed.
    if (className.equals(Vector.class.getName())) {
      Vector<Object>[] v = (Vector<Object>[]) arr;

      if (v.length > 0) {
        for (i = 0; i < v.length; i++) {
          if (v[i] != null && !isCorrectVector(v[i])) {
            return false;
          }
        }
      }
      return true;
    } else {
      return isBasicClass(className);
    }
  }

  /** Checks the dictionary for correct class types. */
  private boolean isCorrectType(Dictionary<String, ?> props) {
    if (props == null) {
      return true;
    }

    Enumeration<String> e = props.keys();
    String key;

    while (e.hasMoreElements()) {
      try {
        // A non-String key surfaces as ClassCastException here and rejects the dictionary.
        key = e.nextElement();
      } catch (ClassCastException cce) {
        return false;
      }
      if (!isCorrectObject(props.get(key))) {
        return false;
      }
    }
    return true;
  }

  /** Checks if object o has allowed classes. */
  private boolean isCorrectObject(Object o) {
    if (o != null) {
      Class<?> c = o.getClass();

      // Null values pass. Otherwise a value must be a basic type, an allowed array, or a
      // collection or Vector whose elements pass this check recursively.
      if (!isBasicClass(c.getName())
          && !(c.isArray() && isCorrectArray(c.getName(), o))
          && !isCorrectCollection(o)
          && !(c.equals(Vector.class) && isCorrectVector((Vector<?>) o))) {
        return false;
      }
    }

    return true;
  }

  /** Checks if a collection has correct class members. */
  private boolean isCorrectCollection(Object o) {
    if (!(o instanceof java.util.Collection)) {
      return false;
    }

    Iterator<?> it = ((java.util.Collection<?>) o).iterator();

    while (it.hasNext()) {
      if (!isCorrectObject(it.next())) {
        return false;
      }
    }

    return true;
  }

  /** Checks if a vector has correct class members. */
  private boolean isCorrectVector(Vector<?> v) {
    Enumeration<?> e = v.elements();
    while (e.hasMoreElements()) {
      if (!isCorrectObject(e.nextElement())) {
        return false;
      }
    }

    return true;
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    if (state == ConfigurationImpl.DELETED) {
      return "Error deleting configuration {0}!";
    } else {
      return NLS.fmt(
        "\r\nPID: {0}\r\nFactory PID: {1}\r\nBundle Location: {2}\r\n"
            + "State: {3}\r\nProps: {4}\r\n\r\n",
        new Object[] {pid, fPid, location, Integer.toString(state),
            (props == null ? null : (Dictionary<?, ?>) props.clone())});
    }
  }

  /** {@inheritDoc} */
  public long getChangeCount() {
    assertNotDeleted();
    return changeCount;
  }

  /** {@inheritDoc} */
  public void setBundleLocation(String location) {
    // Permission checks use the location of the bundle that obtained this configuration.
    setBundleLocation(callerLocation, location);
  }

  /** {@inheritDoc} */
  public String getBundleLocation() {
    // Needs permission for the current binding. Reading the location of a deleted configuration
    // throws IllegalStateException.
    return getBundleLocation(callerLocation);
  }
}
