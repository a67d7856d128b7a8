package com.zalnoren.mbs.impl.services.zigbee.hdm.adapter;

import java.util.Dictionary;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * The ZigBee HDM Protocol Adapter configuration.
 */
public class ZigBeeHomeProtocolConfiguration {
  
  /** Service Persistent Identifier (PID). */
  public static final String PID = "zigbee.hdm.adapter.pid";
  
  /** The property that determines the ZigBee Device Class Providers list. */
  public static final String PROPERTY_DEVICE_CLASS_PROVIDERS_LIST = "deviceClassProvidersList";
  
  /**
   * The property that determines if the devices should be fully initialized in one search device step. Optional
   * property, default value is false.
   */
  public static final String PROPERTY_INITIALIZING_DURING_DEVICE_SEARCH = "allInitializingDuringDeviceSearch";
  
  /** The property that determines if properties polling should be enabled. Optional property, default value is true. */
  public static final String PROPERTY_USE_DEVICE_PROPERTIES_POLLING = "useHomeDevicePropertiesPolling";
  
  /**
   * The property that determines if the identify() method should be invoked on the commissioning device. Optional
   * property, default value is false.
   */
  public static final String PROPERTY_IDENTIFY_ON_COMMISSIONING = "identifyOnCommisioning";
  
  /**
   * The property that determines the default polling interval on the readonly properties, in milliseconds (ms) Optional
   * property, default value is 300000 ms (5 minutes).
   */
  public static final String PROPERTY_DEFAULT_POLLING_INTERVAL = "defaultPollingInterval";
  
  /**
   * The property that determines the sleepy devices polling interval on the readonly properties, in milliseconds (ms)
   * Optional property, default value is 600000 ms (10 minutes).
   */
  public static final String PROPERTY_SLEEPY_DEVICES_POLLING_INTERVAL = "sleepyDevicesPollingInterval";
  
  /**
   * The property that determines the maximum allow polling failures count before the device state gets change to
   * online-with-error. Optional property, default value is 5.
   */
  public static final String PROPERTY_ONLINE_WITH_ERROR_FAILURE_COUNTER = "onlineWithErrorFailureCounter";
  
  /**
   * The property that determines the maximum allow polling failures count before the device state gets change to
   * offline. Optional property, default value is 10.
   */
  public static final String PROPERTY_OFFLINE_FAILURE_COUNTER = "offlineFailureCounter";
  
  /**
   * The maximum allowed number of devices attempted to be in initialization state at the same time. After this number
   * attempting to initialize additional devices will be pending until the initialization of the current devices ends.
   * Optional property, default value is {@link #DEFAULT_INITIALIZATION_SLOTS}.
   */
  public static final String PROPERTY_INITIALIZATION_SLOTS = "initializationSlots";
  
  /**
   * The property that determines the default ZigBee Device Class Providers list. These providers create default
   * deviceClasses and types and they cannot be loaded, unloaded or re-configured via Configuration Admin. Optional
   * property, default value is empty list.
   */
  public static final String PROPERTY_DEFAULT_DEVICE_CLASS_PROVIDERS_LIST = "defaultDeviceClassProvidersList";
  
  /**
   * The property that determines the ZigBee Device Class Providers list that are the extension of the ZigBee protocol
   * adapter. In this case the adapter may participate in the configuration of these providers. Optional property,
   * default value is empty list.
   */
  public static final String PROPERTY_EXTENSION_DEVICE_CLASS_PROVIDERS_LIST = "extensionDeviceClassProvidersList";
  
  /**
   * The property that determines the list of ZigBee Clusters that should not be used by the ZigBee Home Protocol
   * Adapter. Optional property, default value is an empty list.
   */
  public static final String PROPERTY_DISABLED_CLUSTERS_LIST = "disabledClustersList";
  
  public static final boolean DEFAULT_INITIALIZING_DURING_DEVICE_SEARCH = false;
  
  public static final boolean DEFAULT_USE_DEVICE_PROPERTIES_POLLING = true;
  
  public static final boolean DEFAULT_IDENTIFY_ON_COMMISSIONING = false;
  
  public static final long DEFAULT_DEFAULT_POLLING_INTERVAL = 300000;
  
  public static final long DEFAULT_SLEEPY_DEVICES_POLLING_INTERVAL = 600000;
  
  public static final int DEFAULT_ONLINE_WITH_ERROR_FAILURE_COUNTER = 5;
  
  public static final int DEFAULT_OFFLINE_FAILURE_COUNTER = 10;
  
  public static final int DEFAULT_INITIALIZATION_SLOTS = Integer.MAX_VALUE;
  
  private boolean initializingDuringDeviceSearch = DEFAULT_INITIALIZING_DURING_DEVICE_SEARCH;
  
  private boolean useDevicePropertiesPolling = DEFAULT_USE_DEVICE_PROPERTIES_POLLING;
  
  private boolean identifyOnCommisioning = DEFAULT_IDENTIFY_ON_COMMISSIONING;
  
  private long defaultPollingInterval = DEFAULT_DEFAULT_POLLING_INTERVAL;
  
  private long sleepyDevicesPollingInterval = DEFAULT_SLEEPY_DEVICES_POLLING_INTERVAL;
  
  private int onlineWithErrorFailureCounter = DEFAULT_ONLINE_WITH_ERROR_FAILURE_COUNTER;
  
  private int offlineFailureCounter = DEFAULT_OFFLINE_FAILURE_COUNTER;
  
  private int initializationSlotsNumber = DEFAULT_INITIALIZATION_SLOTS;
  
  /**
   * Starts with Integer.MAX_VALUE permits, so by default initializations are never blocked.
   */
  private Semaphore initializationSlots = new Semaphore(initializationSlotsNumber, true);
  
  private boolean initialConfigurationUpdateProcessed = false;
  
  private List defaultDeviceClassProvidersList = new LinkedList();
  
  private List extensionDeviceClassProvidersList = new LinkedList();
  
  private List defaultDeviceClassProvidersInitialList = new LinkedList();
  
  private List disabledClustersList = new LinkedList();
  
  /**
   * Applies a Configuration Admin update; null properties change nothing and return false. Scalar
   * properties are applied on every call and keep their current value when absent. The three
   * provider lists are read only on the first non-null call; the return value is true only for
   * that call.
   */
  public boolean updated(Dictionary properties) {
    if (properties == null) {
      return false;
    }
    // Each cast expects the exact wrapper type, so a value stored as another type (for example an
    // Integer where a Long is expected) throws ClassCastException and the rest of the update is
    // not applied.
    Boolean initializingDuringDeviceSearchProperty = (Boolean) properties.get(PROPERTY_INITIALIZING_DURING_DEVICE_SEARCH);
    if (initializingDuringDeviceSearchProperty != null) {
      this.initializingDuringDeviceSearch = initializingDuringDeviceSearchProperty.booleanValue();
    }
    
    Boolean useDevicepropertiesPollingProperty = (Boolean) properties.get(PROPERTY_USE_DEVICE_PROPERTIES_POLLING);
    if (useDevicepropertiesPollingProperty != null) {
      this.useDevicePropertiesPolling = useDevicepropertiesPollingProperty.booleanValue();
    }
    
    Boolean identifyOnCommisioningProperty = (Boolean) properties.get(PROPERTY_IDENTIFY_ON_COMMISSIONING);
    if (identifyOnCommisioningProperty != null) {
      this.identifyOnCommisioning = identifyOnCommisioningProperty.booleanValue();
    }
    
    Long defaultPollingIntervalProperty = (Long) properties.get(PROPERTY_DEFAULT_POLLING_INTERVAL);
    if (defaultPollingIntervalProperty != null) {
      this.defaultPollingInterval = defaultPollingIntervalProperty.longValue();
    }
    
    Long sleepyDevicesPollingIntervalProperty = (Long) properties.get(PROPERTY_SLEEPY_DEVICES_POLLING_INTERVAL);
    if (sleepyDevicesPollingIntervalProperty != null) {
      this.sleepyDevicesPollingInterval = sleepyDevicesPollingIntervalProperty.longValue();
    }
    
    Integer onlineWithErrorFailureCounterProperty = (Integer) properties
        .get(PROPERTY_ONLINE_WITH_ERROR_FAILURE_COUNTER);
    if (onlineWithErrorFailureCounterProperty != null) {
      this.onlineWithErrorFailureCounter = onlineWithErrorFailureCounterProperty.intValue();
    }
    
    Integer initializationSlotsProperty = (Integer) properties.get(PROPERTY_INITIALIZATION_SLOTS);
    // Unlike the other properties, a missing, zero or negative slot count does not keep the
    // previous value but falls back to unlimited (Integer.MAX_VALUE).
    int newInitializationSlots = Integer.MAX_VALUE;
    if (initializationSlotsProperty != null && initializationSlotsProperty.intValue() > 0) {
      newInitializationSlots = initializationSlotsProperty.intValue();
    }
    // The semaphore is replaced only when the count actually changes. Holders of the old semaphore
    // keep releasing into it, so a change takes effect only for callers that fetch the semaphore
    // afterwards.
    if (newInitializationSlots != initializationSlotsNumber) {
      initializationSlotsNumber = newInitializationSlots;
      // Fair mode keeps waiting initializations in arrival order.
      initializationSlots = new Semaphore(initializationSlotsNumber, true);
    }
    
    Integer offlineFailureCounterProperty = (Integer) properties.get(PROPERTY_OFFLINE_FAILURE_COUNTER);
    if (offlineFailureCounterProperty != null) {
      this.offlineFailureCounter = offlineFailureCounterProperty.intValue();
    }
    
    List disabledClustersListProperty = (List) properties.get(PROPERTY_DISABLED_CLUSTERS_LIST);
    if (disabledClustersListProperty != null) {
      // The list from the dictionary is stored as given, not copied.
      this.disabledClustersList = disabledClustersListProperty;
    }
    
    // Provider lists are taken only once; later changes go through the add, remove and update
    // methods instead of the dictionary.
    if (!initialConfigurationUpdateProcessed) {
      List defaultDeviceClassProvidersListProperty = (List) properties.get(PROPERTY_DEFAULT_DEVICE_CLASS_PROVIDERS_LIST);
      
      List extensionDeviceClassProvidersListProperty = (List) properties.get(PROPERTY_EXTENSION_DEVICE_CLASS_PROVIDERS_LIST);
      
      // A separate copy records the initial default providers, so that addDeviceClassProvider can
      // tell a returning default provider from an extension one after removals from the live list.
      defaultDeviceClassProvidersInitialList = defaultDeviceClassProvidersListProperty == null ? new LinkedList()
          : new LinkedList(defaultDeviceClassProvidersListProperty);
      
      // Unlike the initial copy, the live lists share the dictionary's list objects, so later add
      // and remove calls modify those lists too.
      defaultDeviceClassProvidersList = defaultDeviceClassProvidersListProperty == null ? new LinkedList()
          : defaultDeviceClassProvidersListProperty;
      
      extensionDeviceClassProvidersList = extensionDeviceClassProvidersListProperty == null ? new LinkedList()
          : extensionDeviceClassProvidersListProperty;
      
      initialConfigurationUpdateProcessed = true;
      
      return true;
    }
    
    return false;
    
  }
  
  /**
   * The property that determines if the devices should be fully initialized in one search device step. Optional
   * property, default value is {@link #DEFAULT_INITIALIZING_DURING_DEVICE_SEARCH}.
   * 
   * @return the initializingDuringDeviceSearch
   */
  public boolean initializingDuringDeviceSearch() {
    return initializingDuringDeviceSearch;
  }
  
  /**
   * The property that determines if properties polling should be enabled. Optional property, default value is
   * {@link #DEFAULT_USE_DEVICE_PROPERTIES_POLLING}.
   * 
   * @return the usePropertiesPolling
   */
  public boolean useDevicePropertiesPolling() {
    return useDevicePropertiesPolling;
  }
  
  /**
   * The property that determines if the identify() method should be invoked on the commissioning device. Optional
   * property, default value is {@link #DEFAULT_IDENTIFY_ON_COMMISSIONING}.
   * 
   * @return the identifyOnCommisioning
   */
  public boolean identifyOnCommisioning() {
    return identifyOnCommisioning;
  }
  
  /**
   * The property that determines the default polling interval on the readonly properties, in milliseconds (ms). Optional
   * property, default value is {@link #DEFAULT_DEFAULT_POLLING_INTERVAL} ms.
   * 
   * @return the defaultPollingInterval
   */
  public long defaultPollingInterval() {
    return defaultPollingInterval;
  }
  
  /**
   * The property that determines the sleepy devices polling interval on the readonly properties, in milliseconds (ms)
   * Optional property, default value is {@link #DEFAULT_SLEEPY_DEVICES_POLLING_INTERVAL} ms.
   * 
   * @return the sleepyDevicesPollingInterval
   */
  public long sleepyDevicesPollingInterval() {
    return sleepyDevicesPollingInterval;
  }
  
  /**
   * The property that determines the maximum allow polling failures count before the protocol adapter device changes its
   * state to online-with-error. Optional property, default value is {@link #DEFAULT_ONLINE_WITH_ERROR_FAILURE_COUNTER}.
   * 
   * @return the optional property.
   */
  public int getOnlineWithErrorFailureCounter() {
    return onlineWithErrorFailureCounter;
  }
  
  /**
   * The maximum allowed number of devices attempted to be in initialization state at the same time. After this number
   * attempting to initialize additional devices will be pending until the initialization of the current devices ends.
   * Optional property, default value is {@link #DEFAULT_INITIALIZATION_SLOTS}.
   * 
   * @return the optional property.
   */
  public Semaphore getInitializationSlots() {
    // Returns the semaphore current at call time; updated() may replace it, so callers should
    // release into the same instance they acquired from.
    return initializationSlots;
  }
  
  /**
   * The property that determines the maximum allow polling failures count before the protocol adapter device changes its
   * state to offline. Optional property, default value is {@link #DEFAULT_OFFLINE_FAILURE_COUNTER}.
   * 
   * @return the optional property.
   */
  public int getOfflineFailureCounter() {
    return offlineFailureCounter;
  }
  
  /**
   * The property that determines the default ZigBee Device Class Providers list. These providers create default
   * deviceClasses and types and they cannot be loaded, unloaded or re-configured via Configuration Admin. Optional
   * property, default value is empty list.
   * 
   * @return the default ZigBee Device Class Providers list.
   */
  public List getDefaultDeviceClassProvidersList() {
    return defaultDeviceClassProvidersList;
  }
  
  /**
   * The property that determines the ZigBee Device Class Providers list that are the extension of the ZigBee protocol
   * adapter. In this case the adapter may participate in the configuration of these providers. Optional property,
   * default value is empty list.
   * 
   * @return the optional property.
   */
  public List getExtensionDeviceClassProvidersList() {
    return extensionDeviceClassProvidersList;
  }
  
  /**
   * The property that determines the list of ZigBee Clusters that should not be used by the ZigBee Home Protocol
   * Adapter. Optional property, default value is an empty list.
   * 
   * @return the optional property.
   */
  public List getDisabledClustersList() {
    return disabledClustersList;
  }
  
  /**
   * Adds a new or modified Device Class Provider.
   * 
   * @param deviceClassProvider
   *          the device class provider.
   * @return true if there is actual change in the configuration.
   */
  public boolean addDeviceClassProvider(String deviceClassProvider) {
    // A provider already in either live list is never added twice.
    if (extensionDeviceClassProvidersList.contains(deviceClassProvider)
        || (defaultDeviceClassProvidersList.contains(deviceClassProvider))) {
      // nothing to change
      return false;
    }
    // A provider counts as default only if it was in the initial default list, or was put there by
    // updateDeviceClassProvider; any other name goes to the extension list.
    if (defaultDeviceClassProvidersInitialList.contains(deviceClassProvider)) {
      defaultDeviceClassProvidersList.add(deviceClassProvider);
    } else {
      extensionDeviceClassProvidersList.add(deviceClassProvider);
    }
    return true;
  }
  
  /**
   * Removes a Device Class Provider.
   * 
   * @param deviceClassProvider
   *          the device class provider.
   * @return true if there is actual change in the configuration.
   */
  public boolean removeDeviceClassProvider(String deviceClassProvider) {
    // Extension list is tried first; the default list is touched only if the extension list did
    // not contain the name. The initial list is left as is, so the name is still recognized as
    // default if it is added again.
    return extensionDeviceClassProvidersList.remove(deviceClassProvider)
        || defaultDeviceClassProvidersList.remove(deviceClassProvider);
  }
  
  /**
   * Updates the Device Class Provider list. If the old provider is an initial Default Device Class Provider then it is
   * replaced by the new one in the Default Device Class Provider lists. If the old provider is an Extension Device Class
   * Provider then it is replaced by the new one in the Extension Device Class Provider list.
   * 
   * @param deviceClassProviderOld
   *          the device class provider to remove from any of the device class providers lists.
   * @param deviceClassProviderNew
   *          the device class provider to add to the right device class providers lists.
   * @return true if there is actual change in the configuration.
   */
  public boolean updateDeviceClassProvider(String deviceClassProviderOld, String deviceClassProviderNew) {
    // Removing from the initial list keeps the default classification with the new name, so a
    // later add of the new name lands in the default list.
    if (defaultDeviceClassProvidersInitialList.remove(deviceClassProviderOld)) {
      // new default device class provider
      defaultDeviceClassProvidersInitialList.add(deviceClassProviderNew);
      // The old name may already be absent from the live list after a removal; the new name is
      // added regardless, so the list can contain it even if it was not active before.
      defaultDeviceClassProvidersList.remove(deviceClassProviderOld);
      defaultDeviceClassProvidersList.add(deviceClassProviderNew);
      return true;
    } else if (extensionDeviceClassProvidersList.remove(deviceClassProviderOld)) {
      extensionDeviceClassProvidersList.add(deviceClassProviderNew);
      return true;
    }
    // the old device class provider is not in any of the lists managed here
    return false;
  }
  
}
