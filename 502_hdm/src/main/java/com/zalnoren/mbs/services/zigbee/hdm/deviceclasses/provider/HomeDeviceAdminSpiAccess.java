package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider;

import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService;

import java.util.Collection;
import java.util.Map;

import org.osgi.annotation.versioning.ProviderType;

/**
 * <p>
 * This interface should be implemented by Home Device Manager with extensions for
 * internal access to the device class objects and home devices.
 * </p>
 * 
 */
@ProviderType
public interface HomeDeviceAdminSpiAccess {
  /**
   * This method is used to get the default meta data for a certain property of a device class and type.
   * This should be used when the property meta data is unknown.
   * 
   * @param deviceClass the name of the device class, for which the property is searched.
   * @param deviceClassType the type of the device class object belonging to the deviceClass.
   * @param propertyName the name of the property. 
   * 
   * @return the metadata map of the property 
   */
  public Map getDefaultPropertyMetaData(String deviceClass, String deviceClassType, String propertyName);
  
  /**
   * This method is used to get the default meta data for a certain operation of a device class and type.
   * This should be used when the operation meta data is unknown.
   * 
   * @param deviceClass the name of the device class, for which the operation is searched.
   * @param deviceClassType the type of the device class object belonging to the deviceClass.
   * @param operationName the name of the operation. 
   * 
   * @return the metadata map of the operation 
   */
  public Map getDefaultOperationMetaData(String deviceClass, String deviceClassType, String operationName);
  
  /**
   * This is called from a device class object when a property of it has been changed.
   * 
   * @param homeDeviceSpiAccess the home device,
   *          on which the property is changed.
   * @param deviceClassObjSpi the device class object, on which the property is changed.
   * @param propertyName
   *          the name of property whose value is changed.
   * @param propertyValue
   *          the new value of the property.
   * 
   */
  public void deviceClassObjectPropertyChanged(final HomeDeviceSpiAccess homeDeviceSpiAccess, final DeviceClassObjectSpi deviceClassObjSpi, final String propertyName, final Object propertyValue);

  /**
   * This is called from a device class object when a forced refresh needs to be done due to some external changes that need to be sent
   * to the services. 
   * 
   * @param homeDeviceSpiAccess the home device,
   *          on which the refresh is made.
   * @param deviceClassObjSpi the device class object, on which the refresh is made.
   * @param deviceClass 
   *          the name of the device class.
   */
  public void homeDeviceRefresh(final HomeDeviceSpiAccess homeDeviceSpiAccess, final DeviceClassObjectSpi deviceClassObjSpi, String deviceClass);
  
  /**
   * This method needs to be called from the device classes, when a device class object gets deactivated.
   * 
   * @param homeDeviceSpiAccess the home device on which a device class object was deactivated.
   */
  public void homeDeviceRemoved(HomeDeviceSpiAccess homeDeviceSpiAccess);
  
  /**
   * Returns the <code>ZCLMetaDataService</code> object of the framework.
   * 
   * @return the <code>ZCLMetaDataService</code> object of the framework.
   */
  public ZCLMetaDataService getZCLMetaDataService();
  
  /**
   * Returns the HomeDeviceStorage that is associated with the device.
   * 
   * @param zigBeeDevice the device whose storage is returned.
   * @return the HomeDeviceStorage that is associated with the device.
   */
  public HomeDeviceStorage getHomeDeviceStorage(final ZigBeeDevice zigBeeDevice);
  
  /**
   * Returns all the devices with device classes that belong to a certain controller.
   * 
   * @param controllerId the id of the controller.
   * 
   * @return the HomeDevices of this id.
   */
  public Collection getDevicesByControllerId(String controllerId);
  
  /**
   * Removes all the devices with device classes that belong to a certain controller.
   * 
   * @param controllerId the id of the controller.
   */
  public void removeDevicesByControllerId(String controllerId);
  
  /**
   * Returns a device with a certain IEEE address.
   * 
   * @param ieeeAddress the IEEE address of the device that is queried from storage.
   * 
   * @return a HomeDeviceSpiAccess with given address.
   */
  public HomeDeviceSpiAccess getDeviceByIEEEAddress(byte[] ieeeAddress);
}
