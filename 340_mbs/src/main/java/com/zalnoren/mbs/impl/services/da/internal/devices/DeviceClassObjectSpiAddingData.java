package com.zalnoren.mbs.impl.services.da.internal.devices;

import com.zalnoren.mbs.impl.services.da.common.util.ClassArray;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;

import java.util.HashMap;
import java.util.Set;

/**
 * Data needed to create a DCO SPI for one device class: the class and its type, per-property
 * access, identity, tags and attributes.
 */
public interface DeviceClassObjectSpiAddingData {
  
  /**
   * Getter of device class name
   * 
   * @return device class name
   */
  public String getDeviceClass();
  
  /**
   * Getter of device class array
   * 
   * @return device class array
   */
  public ClassArray getClassArray();
  
  /**
   * Getter of device class object type
   * 
   * @return device class object type
   */
  public String getType();
  
  /**
   * Getter of device class object access
   * 
   * @return device class object access
   */
  public HashMap<String, Integer> getAccess();
  
  /**
   * Getter of device class object uid
   * 
   * @return device class object uid
   */
  public String getUID();
  
  /**
   * Getter of device class object name
   * 
   * @return device class object name
   */
  public String getName();
  
  /**
   * Getter of device class object tags
   * 
   * @return device class object tags
   */
  public Set<String> getTags();
  
  /**
   * Getter of device class object attributes
   * 
   * @return device class object attributes
   */
  public DAPropertyArray<Object> getAttributes();
  
  /**
   * Returns true if a dco implements fi (can be formatted as fi)
   * 
   * @return if a dco implement fi
   */
  public boolean isImplementFI();
}
