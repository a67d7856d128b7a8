/*
 * Contract for a configurable generic device whose value is typed by a KNX datapoint type. The
 * value is read or written as a string through annotated members, or as an Object through
 * unannotated ones. The datapoint type and read/write mode carry device-impact-configuration and
 * device-check-read-only in addition to device-config, while rounding mode and unit carry only
 * device-config. The value type, regex and bounds are read-only properties with getters only.
 */
package com.welvera.domovea.devices.functional;

import com.welvera.domovea.devices.enums.KnxDatapointTypeEnum;
import com.welvera.domovea.devices.enums.ReadWriteModeEnum;
import com.welvera.domovea.devices.enums.RoundingModeEnum;
import com.welvera.domovea.devices.enums.ValueTypeEnum;
import com.zalnoren.mbs.services.fim.annotations.Attribute;
import com.zalnoren.mbs.services.fim.annotations.Attributes;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Setter;
import com.zalnoren.mbs.services.fim.annotations.Version;

@Item
@Name("Generic Device")
@Version("1.0.1")
@Description("Generic Device interface.")
public interface GenericDevice extends CommonDeviceFunctional {

  /**
   * Tagged device-domain like the value-setting operation, separating live value members from
   * configuration ones.
   */
  @Property
  @Attribute(name = "device-domain", value = "true")
  @Description("The value represented as a String")
  final String PROPERTY_VALUE_AS_STRING = "valueAsString";

  @Property(access = "RWE")
  @Attribute(name = "device-config", value = "true")
  @Description("The rounding mode")
  final String PROPERTY_ROUNDING_MODE = "roundingMode";

  /**
   * The only properties here that add device-impact-configuration and device-check-read-only,
   * alongside PROPERTY_READWRITE_MODE.
   */
  @Property(access = "RWE")
  @Attributes(value = {
    @Attribute(name = "device-config", value = "true"),
    @Attribute(name = "device-impact-configuration", value = "true"),
    @Attribute(name = "device-check-read-only", value = "true")})
  @Description("The datapoint type")
  final String PROPERTY_DATAPOINT_TYPE = "datapointType";

  /**
   * This property and the three that follow declare no access string and have getters only.
   */
  @Property
  @Description("The value type")
  final String PROPERTY_VALUE_TYPE = "valueType";

  @Property
  @Description("The JAVA regex")
  final String PROPERTY_REGEX = "regex";

  /**
   * Bounds are exposed as strings, as getMinValue() and getMaxValue() return String rather than a
   * number.
   */
  @Property
  @Description("The minimum acceptable value")
  final String PROPERTY_MIN_VALUE = "minValue";

  @Property
  @Description("The maximum acceptable value")
  final String PROPERTY_MAX_VALUE = "maxValue";

  @Property(access = "RWE")
  @Attributes(value = {
    @Attribute(name = "device-config", value = "true"),
    @Attribute(name = "device-impact-configuration", value = "true"),
    @Attribute(name = "device-check-read-only", value = "true")})
  @Description("The read/write mode")
  final String PROPERTY_READWRITE_MODE = "readWriteMode";

  @Property(access = "RWE")
  @Attribute(name = "device-config", value = "true")
  @Description("The unit")
  final String PROPERTY_UNIT = "unit";

  @Getter(PROPERTY_VALUE_AS_STRING)
  public String getValueAsString();

  /**
   * Not annotated, so this Object form of the value is not exposed as a property;
   * getValueAsString() is.
   */
  public Object getValue();

  @Operation
  @Attribute(name = "device-domain", value = "true")
  @Description("Sets value. Value type must match the expected type.")
  void setValueAsString(@Description("New value to set.") String value);

  /**
   * Unannotated counterpart of setValueAsString() taking an Object.
   */
  public void setValue(Object value);

  @Getter(PROPERTY_ROUNDING_MODE)
  RoundingModeEnum getRoundingMode();

  @Setter(PROPERTY_ROUNDING_MODE)
  @Description("Sets rounding mode")
  void setRoundingMode(RoundingModeEnum roundingMode);

  @Getter(PROPERTY_DATAPOINT_TYPE)
  KnxDatapointTypeEnum getDatapointType();

  @Setter(PROPERTY_DATAPOINT_TYPE)
  @Description("Sets KNX datapoint type")
  void setDatapointType(KnxDatapointTypeEnum datapointType);

  @Getter(PROPERTY_VALUE_TYPE)
  ValueTypeEnum getValueType();

  @Getter(PROPERTY_REGEX)
  public String getRegex();

  @Getter(PROPERTY_MIN_VALUE)
  public String getMinValue();

  @Getter(PROPERTY_MAX_VALUE)
  public String getMaxValue();

  @Getter(PROPERTY_READWRITE_MODE)
  @Description("Gets the read/write mode")
  ReadWriteModeEnum getReadWriteMode();

  @Setter(PROPERTY_READWRITE_MODE)
  @Description("Sets the read/write mode")
  void setReadWriteMode(ReadWriteModeEnum readWriteMode);

  @Getter(PROPERTY_UNIT)
  @Description("Gets the unit")
  String getUnit();

  @Setter(PROPERTY_UNIT)
  @Description("Sets the unit")
  void setUnit(String unit);

  /**
   * Plain boolean helpers, not linked to PROPERTY_READWRITE_MODE by annotation.
   */
  public boolean isReadable();

  public boolean isWritable();
}
