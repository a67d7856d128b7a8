package com.zalnoren.mbs.services.btle.gatt.type;

import java.util.HashMap;
import java.util.Map;

/**
 * Class that represents the Protocol Mode type. It contains a short value and a text string
 * descriptor of this type.
 */
public final class ProtocolMode {

  private static final short VALUE_BOOT = 0x0;
  public static final ProtocolMode BOOT_PROTOCOL_MODE =
      new ProtocolMode(VALUE_BOOT, "Boot Protocol Mode");

  private static final short VALUE_REPORT = 0x1;
  public static final ProtocolMode REPORT_PROTOCOL_MODE =
      new ProtocolMode(VALUE_REPORT, "Report Protocol Mode");

  /**
   * An unregistered value looks up to null.
   */
  private static final Map<Short, ProtocolMode> INSTANCES = new HashMap<Short, ProtocolMode>();

  static {
    INSTANCES.put(Short.valueOf(VALUE_BOOT), BOOT_PROTOCOL_MODE);
    INSTANCES.put(Short.valueOf(VALUE_REPORT), REPORT_PROTOCOL_MODE);
  }

  private final short value;
  private final String info;

  /**
   * The constructor is private, so only the two constants exist.
   */
  private ProtocolMode(short value, String info) {
    this.value = value;
    this.info = info;
  }

  /**
   * Returns the corresponding <code>ProtocolMode</code> object to <code>value</code>.
   * 
   * @param value the ProtocolMode's value
   * @return the corresponding ProtocolMode object to <code>value</code>
   */
  public static ProtocolMode getProtocolMode(short value) {
    // Returns null for any value other than 0 or 1.
    return INSTANCES.get(Short.valueOf(value));
  }

  /**
   * Returns the value, as <code>short</code>, of this ProtocolMode object.
   * 
   * @return the value of this protocol mode type object
   */
  public short getValue() {
    return this.value;
  }

  /**
   * Returns the information about this ProtocolMode object.
   * 
   * @return the information about this protocol mode type object
   */
  public String getInformation() {
    return this.info;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder(50);
    sb.append("[ProtocolMode] value: ").append(this.value).append(", info: ").append(this.info);
    return sb.toString();
  }
}
