/*
 * Coordinates device configuration across API and SPI configuration managers. The constructor
 * collects one ApiConfigurationManager per ApiManager together with its fail manager, and keeps
 * only the SPI managers that supply a configuration manager. Configure and reset requests go to a
 * ConfigurationThread created here, which is given this object, and close stops it. Queries over
 * the API managers run from the last to the first and stop at the first positive answer, whereas
 * removals and SPI availability notices reach every manager.
 */
package com.zalnoren.mbs.impl.services.da.internal.config;

import com.zalnoren.mbs.impl.services.da.internal.Activator;
import com.zalnoren.mbs.impl.services.da.internal.ApiManager;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.SpiManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;

import java.util.ArrayList;

/**
 * Not synchronized.
 */
public class ConfigurationManager {
  
  private DeviceManager deviceManager;
  
  private ConfigurationThread configurationThread;
  
  /**
   * One entry per ApiManager in the same order, so index a here matches index a in the fail
   * manager list.
   */
  private ArrayList<ApiConfigurationManager> apiConfigurationManagers;
  
  private ArrayList<SpiConfigurationManager> spiConfigurationManagers;
  
  private ConfigurationFailManager configurationFailManager;
  
  
  
  public ConfigurationManager(Activator activator, DACore da, DeviceManager deviceManager, ArrayList<ApiManager> apiManagers, ArrayList<SpiManager> spiManagers) {
    this.deviceManager = deviceManager;
    configurationThread = new ConfigurationThread(activator, da, this);
    int size = apiManagers.size();
    apiConfigurationManagers = new ArrayList(size);
    // Filled in step with apiConfigurationManagers, so both lists share one order.
    ArrayList<ApiConfigurationFailManager> apiConfigurationFailManagers = new ArrayList(size);
    for (int a = 0; a < size; a++) {
      ApiConfigurationManager apiConfigurationManager = apiManagers.get(a).getApiConfigurationManager(); 
      apiConfigurationManagers.add(apiConfigurationManager);
      apiConfigurationFailManagers.add(apiConfigurationManager.getApiConfigurationFailManager());
    }
    size = spiManagers.size();
    spiConfigurationManagers = new ArrayList(size);
    for (int s = 0; s < size; s++) {
      SpiConfigurationManager spiConfigurationManager = spiManagers.get(s).getSpiConfigurationManager();
      // SPI managers without a configuration manager are left out, so lookups by ID cannot find
      // them.
      if (spiConfigurationManager != null) {
        spiConfigurationManagers.add(spiConfigurationManager);
      }
    }
    configurationFailManager = new ConfigurationFailManager(apiConfigurationFailManagers);
  }
  
  
  public void close() {
    configurationThread.close();
  }
  
  
  public void configure(HomeDeviceInternal deviceInternal) {
    configurationThread.configureDevice(deviceInternal);
  }
  
  
  /**
   * Removes deviceInternal from the configuration queue and drops its invalid and failed configurations.
   */
  public void removeDevice(HomeDeviceInternal deviceInternal) {
    // The device leaves the queue first, then every API fail manager drops its invalid and failed
    // configurations.
    configurationThread.removeElement(deviceInternal);
    configurationFailManager.removeInvalidConfiguration(deviceInternal);
    configurationFailManager.removeFailConfiguration(deviceInternal);
  }


  public void setToNotConfiguredDevice(HomeDeviceInternal parentDeviceInternal, byte newConfigStatus) {
    configurationThread.setToNotConfiguredDevice(parentDeviceInternal, false, newConfigStatus);
  }
  
  
  public boolean isConfigurationUpdated(HomeDeviceInternal deviceInternal, Object[] updatedConfigurationIDs) {
    for (int a = apiConfigurationManagers.size(); a-- > 0; ) {
      ApiConfigurationManager manager = apiConfigurationManagers.get(a);
      // Tries every pair of manager and ID: with 2 managers and 3 IDs that is up to 6 calls,
      // returning true at the first hit and false when either list is empty.
      for (int i = updatedConfigurationIDs.length; i-- > 0; ) {
        if (manager.isConfigurationUpdated(deviceInternal, updatedConfigurationIDs[i])) {
          return true;
        }
      }
    }
    return false;
  }
  
  
  public boolean isConfigurationUpdated(HomeDeviceInternal deviceInternal) {
    for (int a = apiConfigurationManagers.size(); a-- > 0; ) {
      boolean configurationUpdated = apiConfigurationManagers.get(a).isConfigurationUpdated(deviceInternal);
      if (configurationUpdated) {
        return true;
      }
    }
    return false;
  }
  
  
  public void removeConfigurationID(HomeDeviceInternal deviceInternal) {
    for (int a = apiConfigurationManagers.size(); a-- > 0; ) {
      apiConfigurationManagers.get(a).removeConfigurationID(deviceInternal);
    }
  }
  
  
  public String toString(Object configurationID) {
    for (int a = apiConfigurationManagers.size(); a-- > 0; ) {
      // The first non-null text wins; if no manager recognises the ID, the ID's class name is
      // returned instead.
      String asString = apiConfigurationManagers.get(a).toString(configurationID);
      if (asString != null) {
        return asString;
      }
    }
    return configurationID.getClass().getName();
  }
  
  
  public byte compare(Object queueConfigurationID, Object localConfigurationID) {
    for (int a = apiConfigurationManagers.size(); a-- > 0; ) {
      byte compare = apiConfigurationManagers.get(a).compare(queueConfigurationID, localConfigurationID);
      // Only a result of 1 or more is final; 0 or a negative answer lets the next manager try. For
      // example, answers 0 then 2 give 2, while answers 0 then -3 fall through to -1.
      if (compare >= 1) {
        return compare;
      }
    }
    return -1;
  }
  
  
  /**
   * Lets every api configuration manager configure deviceInternal, then reports the
   * operation to the device manager.
   */
  public void performDeviceConfiguring(HomeDeviceInternal deviceInternal) {
    for (int a = apiConfigurationManagers.size(); a-- > 0; ) {
      if (a > 0) {
        
        switch (deviceInternal.getConfigStatus()) {
          default:
            break;
        }
      }
      // Each API manager configures the device in turn, last in the list first.
      apiConfigurationManagers.get(a).performDeviceConfiguring(deviceInternal);
    }
    
    // The device manager is told only after every API manager has run.
    deviceManager.operationAccept(deviceInternal);
  }
  
  
  public SpiConfigurationManager getSpiConfigurationManager(String spiID) {
    for (int s = spiConfigurationManagers.size(); s-- > 0; ) {
      SpiConfigurationManager spiConfigurationManager = spiConfigurationManagers.get(s);
      // IDs are matched with equals, so an unknown or null spiID falls through to null.
      if (spiConfigurationManager.getID().equals(spiID)) {
        return spiConfigurationManager;
      }
    }
    return null;
  }
  
  
  /**
   * Called when a spi implementation is registered. Notifies every api configuration manager.
   */
  public void spiConfigurationManagerAvailable(String id) {
    for (int a = apiConfigurationManagers.size(); a-- > 0; ) {
      // Every API manager is asked to request the configurations of the newly available SPI.
      apiConfigurationManagers.get(a).spiAvailable(id);
    }
  }
  
  
  /**
   * Called when a spi is unregistered.
   */
  public void spiConfigurationManagerUnavailable(String id) {
    for (int a = apiConfigurationManagers.size(); a-- > 0; ) {
      apiConfigurationManagers.get(a).spiUnavailable(id);
    }
  }
  
  
  public ConfigurationFailManager getConfigurationFailManager() {
    return configurationFailManager;
  }


  public ConfigurationThread getConfigurationThread() {
    return configurationThread;
  }
}
