package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * This class encapsulates a device class object match of given descriptor.
 * </p>
 * <p>
 * The match is described with type, match and descriptive properties.
 * </p>
 * <p>
 * The match is one of:
 * </p>
 * <ul>
 * <li>ADDITIVE_MATCH. The matching device class object should be used in combination with other
 * device class objects to create home device. Such a match has very low match and should not be used as single
 * match in given home device.</li>
 * <li>NO_MATCH. Device class description does not match.</li>
 * <li>DEFAULT_MATCH. The device class is only match for given descriptor.</li>
 * <li>Any positive value > {@link #DEFAULT_MATCH}. Number representing the quality of the match.
 * Higher value describes better match.</li>
 * </ul>
 * 
 */
public class DeviceClassMatch {
  /**
   * Negative marks an additive match; the constructor still requires a device class name for it,
   * since only NO_MATCH may omit the name.
   */
  public static final int ADDITIVE_MATCH     = -1; // the device class match should be used additional to other matches

  /**
   * Zero is the only value that may come with a null device class name, so a rejection can be
   * built without naming a class.
   */
  public static final int NO_MATCH           = 0; // this is not a match

  /**
   * Values above this rank competing device class objects of the same class, for example 3 beats
   * 2.
   */
  public static final int DEFAULT_MATCH      = 1; // the only possible match

  private final String    name;

  private final String    type;

  private final Map       properties;

  private final int       match;

  /**
   * Constructor.
   * 
   * @param deviceClassName
   *          The name of the device class the device class object belongs to. It may be null only if the match is
   *          {@link #NO_MATCH}.
   * @param deviceClassType
   *          The type of device class object
   * @param match
   *          The type of match. Match value ADDITIVE_MATCH and negative values can be used as company to other object, match
   *          value NO_MATCH can be used to rule out an object even it is default one for the descriptor, still the other
   *          match values can be used to describe device class objects that can be used as single possible object.
   * @param properties
   *          defined for the device class to match the given simple descriptor.
   * @throws IllegalArgumentException
   *           if the match is not {@link #NO_MATCH} and no device class name is given.
   */
  public DeviceClassMatch(String deviceClassName, String deviceClassType, int match, Map properties) {
    // A null name is tolerated only for NO_MATCH; every other value, including negative additive
    // ones, must identify its device class.
    if (match != NO_MATCH && deviceClassName == null) {
      throw new IllegalArgumentException("No device class name!");
    }
    this.name = deviceClassName;
    this.type = deviceClassType;
    this.match = match;
    // Copying keeps later changes to the caller's map out of this match; a null properties map
    // makes the HashMap constructor throw NullPointerException.
    this.properties = new HashMap(properties);
  }

  /**
   * Gives the name of the device class match.
   * 
   * @return the name of the device class.
   */
  public String getDeviceClassName() {
    return name;
  }

  /**
   * Gives the match value. Any value
   * <ul>
   * <li>equals to {@link #NO_MATCH} means this is not real match</li>
   * <li>equals to {@link #DEFAULT_MATCH} means the device class object is single possible match for device class described
   * with the device class gotten via {@link #getDeviceClassName()}</li>
   * <li>greater than {@link #DEFAULT_MATCH} means the device class object can be used with different types of device
   * descriptors. In case there are more device class objects for the same device class the higher value
   * describes better match</li>
   * <li>{@link #ADDITIVE_MATCH} and other negative values mean the device class object is always used in combination
   * (additional to) other device class objects</li>
   * </ul>
   * 
   * @return the match value as described above.
   */
  public int getMatch() {
    return match;
  }

  /**
   * Gives the type of device class object within the device class.
   * 
   * @return type of device class object or null if the device class is single possible object for
   *         this device class and the device class type does not matter in this context.
   */
  public String getDeviceClassType() {
    return type;
  }

  /**
   * Gives descriptive properties containing more details about the device class match.
   * 
   * @return The descriptive properties as Map where the keys and the values represent a property key
   *         and property value. Note that the Map is a copy of the match properties.
   */
  public Map getMatchProperties() {
    // Returns the internal copy itself, so changes made by the caller are seen by this match.
    return properties;
  }

  @Override
  public String toString() {
    // A null type is printed as "N/A" because a class with a single object may leave the type
    // unset.
    return "name : " + name + " , type : " + (type == null ? "N/A" : type) + " , match : " + match;
  }
}
