package com.zalnoren.mbs.impl.services.da.internal.devices;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Internal view of a protocol adapter: its identity, the device classes it serves, per-class
 * properties and operations, and checks of device class types and mandatory properties against
 * them.
 */
public interface AdapterInternal {
  
  /**
   * Getter of adapter name
   * 
   * @return adapter name
   */
  public String getAdapterName();
  
  /**
   * Getter of adapter version
   * 
   * @return adapter version
   */
  public String getAdapterVersion();
  
  /**
   * Getter of adapter device classes
   * 
   * @return adapter device classes
   */
  public String[] getDeviceClasses();
  
  /**
   * Getter of adapter properties
   * 
   * @return adapter properties
   */
  public Map<String, Object> getProperties(String deviceClass);
  
  /**
   * Getter of Adapter Operations
   * 
   * @return adapter operations
   */
  public Set<AdapterOperationInternal> getOperationInternals();
  
  /**
   * Getter of Adapter Operations Information
   * 
   * @return adapter operations information
   */
  public AdapterOperationInfoInternal getOperationInfoInternal(AdapterOperationInternal operation);
  
  /**
   * Check Mandatory Properties
   * 
   * @param deviceClass
   * @param properties
   */
  public void checkMandatoryProperties(final String deviceClass,
      final HashMap<String, ?> properties);
  
  /**
   * Check adapter provided device class type
   * 
   * @param deviceClass
   * @param propertyName
   * @param aProtocolDC
   * @param certificateStore
   */
  public void checkAdapterProvidedDCType(final String deviceClass, final String propertyName,
      String aProtocolDC, boolean certificateStore);
  
  /**
   * Getter of adapter provided device class type
   * 
   * @param deviceClass
   * @param propertyName
   * @param aProtocolDC
   * @param certificateStore
   * @return adapter provided device class type
   */
  public String getAdapterProvidedDCType(final String deviceClass, final String propertyName,
      String aProtocolDC, boolean certificateStore);
  
  /**
   * Getter of PA Readable Properties
   * 
   * @return PA readable properties
   */
  public String[] getProtocolAdapterReadableProperties();
  
  /**
   * Getter of Adapter Raw Info
   * 
   * @return raw info
   */
  public Object getRawAdapterInfo();
  
  /**
   * Getter of Spi Device Manager
   * 
   * @return spi device manager
   */
  public SpiDeviceManager getSpiDeviceManager();
}
