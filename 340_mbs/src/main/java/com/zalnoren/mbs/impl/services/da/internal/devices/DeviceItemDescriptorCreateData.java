package com.zalnoren.mbs.impl.services.da.internal.devices;

import com.zalnoren.mbs.impl.services.da.common.util.ClassArray;

/**
 * Supplies the adapter object class, by name, by class and as a class array, and the API class a
 * device item descriptor is built from.
 */
public interface DeviceItemDescriptorCreateData {
  
  /**
   * Getter of adapter object class name
   * 
   * @return adapter object class name
   */
  public String getAdapterObjectClassName();
  
  /**
   * Getter of adapter object class
   * 
   * @return adapter object class
   */
  public Class<?> getAdapterObjectClass();
  
  /**
   * Getter of adapter object class array
   * 
   * @return adapter object class array
   */
  public ClassArray getAdapterObjectClassArray();
  
  /**
   * Getter of adapter object class type
   * 
   * @return adapter object class type
   */
  public String getAdapterObjectClassType();
  
  /**
   * Getter of Home Device Item's API object class
   * 
   * @return Home Device Item's API object class
   */
  public Class<?> getApiObjectClass();
}
