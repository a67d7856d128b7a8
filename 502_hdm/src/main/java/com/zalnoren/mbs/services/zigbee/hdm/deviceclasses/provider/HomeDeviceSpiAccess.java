package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider;

import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.zdo.SimpleDescriptor;

import org.osgi.annotation.versioning.ProviderType;

/**
 * <p>
 * This interface extends the HomeDeviceSpi interface.
 * </p>
 * <p>
 * It contains methods for getting the simple descriptor of the
 * home device represented as ZigBee device and method for getting the zigbee device
 * in HDM access manner.  
 * </p>
 * 
 */
@ProviderType
public interface HomeDeviceSpiAccess extends HomeDeviceSpi{
  /**
   * Returns the SimpleDescriptor of the endpoint which this home device is bound to.
   * 
   * @return the SimpleDescriptor of the endpoint or null.
   */
  public SimpleDescriptor getSimpleDescriptor();
  
  /**
   * Gives the ZigBeeDevice, which is used for communication with the physical device for this HomeDeviceSpiAccess.
   * 
   * @return the ZigBeeDevice used for communication.
   */
  public ZigBeeDevice getZigBeeDevice();
  
  /**
   * Gives the HomeDeviceStorage, that belongs to this HomeDeviceSpiAccess and can be used for storing
   * HomeDeviceSpiAccess specific information. 
   * 
   * @return the HomeDeviceStorage that belongs to this HomeDeviceSpiAccess.
   */
  public HomeDeviceStorage getHomeDeviceStorage();
  
  /**
   * Gives the child home devices of this HomeDeviceSpiAccess.
   * 
   * @return An array holding child devices.
   */
  public HomeDeviceSpiAccess[] getChildHomeDevices();
  
  /**
   * Gives the parent HomeDevice, if there is such. 
   *
   * @return the parent home device.
   */
  public HomeDeviceSpiAccess getParentHomeDevice();
  
  /**
   * Returns the SharedAttributeCache of this HomeDeviceSpiAccess.
   * 
   * @return the SharedAttributeCache of this HomeDeviceSpiAccess.
   */
  public SharedAttributeCache getSharedAttributeCache();
  
  /**
   * This method should be called before any setup phase is performed when the device is being paired.
   * 
   */
  public void pairingStarted();
  
  /**
   * This method should be called after all actions related to pairing are performed on the device.
   **/
  public void pairingFinished();
  
  /**
   * Gives information if at least one device class object for this has started the removal process. If this returns true, it is not
   * good to try to store parameters for this device class object.
   * 
   * @return value stating whether at least one device class object for the HomeDeviceSpiAccess had started the removal process or not.
   */
  public boolean isRemovingStarted();
}
