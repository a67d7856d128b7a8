package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.general;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.Sensor;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Sensor exposing alarms as ZigBeeAlarm values and operations that clear one alarm or all of them.
 */
@Deprecated
@ProviderType
public interface ZigBeeAlarmSensor extends Sensor
{

  /**
   * <br>Type: ZigBeeAlarm[1..*]
   *  <br>ReadOnly: true
   *  <br>Required: true
   */
  public static final String PROPERTY_ALARM = "alarm";

  /**
   *  <br>Arguments:
   *      <br> alarmCode of type Integer 
   *      <br> clusterId  of type Integer 
   *<br>Return Values: void
   */
  public static final String OPERATION_RESET_ALARM = "resetAlarm";

  /**
   *  <br>Arguments: none
   *<br>Return Values: void
   */
  public static final String OPERATION_RESET_ALL_ALARM = "resetAllAlarm";

  /**
   * @param alarmCode
   * @param clusterId
   */
  public void resetAlarm(int alarmCode, int clusterId) throws HomeDeviceException;

  /**
   * Clears every alarm, unlike resetAlarm, which targets one code and cluster pair.
   */
  public void resetAllAlarm() throws HomeDeviceException;

}
