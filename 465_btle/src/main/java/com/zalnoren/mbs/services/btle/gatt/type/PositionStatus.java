package com.zalnoren.mbs.services.btle.gatt.type;

import java.util.HashMap;
import java.util.Map;

/**
 * Class that represents the Position Status type. It contains a byte value and a text string
 * descriptor of this type.
 */
public final class PositionStatus {

  private static final byte VALUE_NO_POSITION = 0;
  public static final PositionStatus NO_POSITION =
      new PositionStatus(VALUE_NO_POSITION, "No Position");

  private static final byte VALUE_OK = 1;
  public static final PositionStatus OK_POSITION = new PositionStatus(VALUE_OK, "Position Ok");

  private static final byte VALUE_ESTIMATED = 2;
  public static final PositionStatus ESTIMATED_POSITION =
      new PositionStatus(VALUE_ESTIMATED, "Estimated Position");

  private static final byte VALUE_LAST_KNOWN = 3;
  public static final PositionStatus LAST_KNOWN_POSITION =
      new PositionStatus(VALUE_LAST_KNOWN, "Last Known Position");

  /**
   * Holds the four shared instances. Lookups for values outside 0 to 3 return null, and callers
   * store that null.
   */
  private static final Map<Byte, PositionStatus> INSTANCES = new HashMap<Byte, PositionStatus>();

  static {
    INSTANCES.put(Byte.valueOf(VALUE_NO_POSITION), NO_POSITION);
    INSTANCES.put(Byte.valueOf(VALUE_OK), OK_POSITION);
    INSTANCES.put(Byte.valueOf(VALUE_ESTIMATED), ESTIMATED_POSITION);
    INSTANCES.put(Byte.valueOf(VALUE_LAST_KNOWN), LAST_KNOWN_POSITION);
  }

  private final byte value;
  private final String info;

  /**
   * The constructor is private, so only the four constants exist, and comparing them by identity
   * is reliable.
   */
  private PositionStatus(byte value, String info) {
    this.value = value;
    this.info = info;
  }

  /**
   * Returns the corresponding <code>PositionStatus</code> object to <code>value</code>.
   * 
   * @param value the PositionStatus's value
   * @return the corresponding PositionStatus object to <code>value</code>
   */
  public static PositionStatus getPositionStatus(byte value) {
    return INSTANCES.get(Byte.valueOf(value));
  }

  /**
   * Returns the value, as <code>byte</code>, of this PositionStatus object.
   * 
   * @return the value of this position status type object
   */
  public byte getValue() {
    return this.value;
  }

  /**
   * Returns the information about this PositionStatus object.
   * 
   * @return the information about this position status type object
   */
  public String getInformation() {
    return this.info;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder(50);
    sb.append("[PositionStatus] value: ").append(this.value).append(", info: ").append(this.info);
    return sb.toString();
  }
}
