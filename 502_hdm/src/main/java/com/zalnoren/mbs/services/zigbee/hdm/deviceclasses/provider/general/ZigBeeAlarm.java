/*
 * Value object for an alarm made of an alarm code and a cluster id, ordered and compared by the
 * alarm code alone. compareTo accepts another alarm or a property map keyed by
 * PROPERTY_ALARM_CODE. equals and hashCode both rest on that code, so they agree with each other.
 */
package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.general;

import java.util.Map;

@Deprecated
public class ZigBeeAlarm implements Comparable 
{

  /**
   * <br>Type: Integer
   */
  public static final String PROPERTY_ALARM_CODE = "alarmCode";

  private int alarmCode;

  private int clusterId;

  public ZigBeeAlarm(int alarmCode, int clusterId)
  {
    this.alarmCode = alarmCode;
    this.clusterId = clusterId;
  }

  public int getAlarmCode()
  {
    return alarmCode;
  }
  @Deprecated
  public void setAlarmCode(int alarmCode)
  {
    this.alarmCode = alarmCode;
  }

  public int getClusterId()
  {
    return clusterId;
  }
  @Deprecated
  public void setClusterId(int clusterId)
  {
    this.clusterId = clusterId;
  }

  /**
   * A map without an alarmCode key, or any other type, falls back to comparing toString text. A
   * map value under alarmCode must be an Integer, or the cast throws ClassCastException.
   */
  public int compareTo(Object other)
  {
    if (other instanceof Map)
    {
      Map map = (Map)other;
      if (map.containsKey(PROPERTY_ALARM_CODE))
        return Integer.compare(getAlarmCode(), (Integer) map.get(PROPERTY_ALARM_CODE));

    }
    else if (other instanceof ZigBeeAlarm)
    {
      ZigBeeAlarm alarm = (ZigBeeAlarm)other;
      return Integer.compare(getAlarmCode(), alarm.getAlarmCode());
    }

    return toString().compareTo(other.toString());
  }

  @Override
  public boolean equals(Object other)
  {
    // clusterId plays no part here, so alarms (3, 6) and (3, 8) are equal.
    return other == null ? false : (compareTo(other) == 0);
  }

  @Override
  public int hashCode()
  {
    int result = 17;
    
    result = 31 * result + alarmCode;
        
    return result;
  }

  @Override
  public String toString()
  {
    StringBuilder buff = new StringBuilder(11 * 20);

    buff.append('[');

    buff.append("alarmCode=");
    buff.append(alarmCode);
    buff.append(", clusterId=");
    buff.append(clusterId);

    buff.append(']');

    return buff.toString();
  }

}
