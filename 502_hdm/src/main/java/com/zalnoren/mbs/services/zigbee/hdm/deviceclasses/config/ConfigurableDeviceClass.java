package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.config;

import com.zalnoren.mbs.services.zigbee.ZigBeeException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Device classes which need to configure the ZigBee network (e.g. attribute
 * reporting for certain cluster or attribute) should implement this interface.
 * Usually certain cluster / common commands / default ZCL response can be
 * supported by more than one device class and only one has to be finally
 * enabled for specific device. E.g. attribute reporting for REL_HUMIDITY can be
 * configured by both Humidity and Temperature Measurement device classes as
 * they use measured value of this attribute. In such case proper settings of
 * the {@link DeviceClassConfiguration#PRIORITY PRIORITY} property can solve the problem.
 * 
 */
@ProviderType
public interface ConfigurableDeviceClass {

  /**
   * ZigBee specific configuration of device class object. This method should
   * configure the network for reporting attributes, etc.
   * 
   * @param configuration
   *          The configuration.
   * @throws ZigBeeException
   *           If there are problems with the configuration.
   */
  public void configure(DeviceClassConfiguration configuration) throws ZigBeeException;
}
