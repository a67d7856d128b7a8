/*
 * Common contract for meters. It declares two measured values, index and flow, both tagged
 * device-domain, and five configuration properties tagged device-config: update mode, date-time
 * integration, display mode, pulse weight and maximum displayed flow. Each configuration property
 * has a getter and setter pair. The update mode is tied to the pulse weight, as the update mode
 * description states. The two isUpdateMode… methods carry no annotation and act as plain helpers.
 */
package com.welvera.domovea.devices.functional;

import com.welvera.domovea.devices.enums.DisplayModeEnum;
import com.welvera.domovea.devices.enums.UpdateModeEnum;
import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.annotations.Attribute;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.EnumConst;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Numeric;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Setter;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Common Energy Meter functional interface
 *
 */
@Item
@Name("Energy Meter")
@Version("1.0.3")
@Description("Common Energy Meter Device interface.")
@SwaggerIgnore
public interface EnergyMeter extends CommonDeviceFunctional {

  /**
   * The upper bound 2147483647 is Integer.MAX_VALUE, although getIndex() returns a Double.
   */
  @Property
  @Attribute(name = "device-domain", value = "true")
  @Numeric(min = "0", max = "2147483647")
  @Description("Index (Total comsumption) (units : water:m3, gaz:m3, electricity:Wh)")
  final String PROPERTY_INDEX = "index";

  /**
   * The upper bound 3.4028235E38 is Float.MAX_VALUE; the step 0.001 gives three decimal places.
   */
  @Property
  @Attribute(name = "device-domain", value = "true")
  @Numeric(min = "0.00", max = "3.4028235E38", step = "0.001")
  @Description("Flow (units : water:L/s, gaz:m3/h, electricity:Watts)")
  final String PROPERTY_FLOW = "flow";

  /**
   * The enum codes 0 and 1 back UpdateModeEnum.
   */
  @Property(access = "RWE")
  @Attribute(name = "device-config", value = "true")
  @com.zalnoren.mbs.services.fim.annotations.Enum({
    @EnumConst(name = "DIRECT", value = "0"),
    @EnumConst(name = "PULSE", value = "1")})
  @Description("Update Mode (DIRECT or PULSE). When PulseWeight equals 1.00, then UpdateMode is DIRECT, otherwise it is PULSE.")
  final String PROPERTY_UPDATE_MODE = "updateMode";

  @Property(access = "RWE")
  @Attribute(name = "device-config", value = "true")
  @Description("Is DateTime Integrated")
  final String PROPERTY_IS_DATETIME_INTEGRATED = "isDateTimeIntegrated";

  /**
   * The codes are 0 = BOTH, 1 = ONLY INDEX and 2 = ONLY FLOW, matching DisplayModeEnum.
   */
  @Property(access = "RWE")
  @Attribute(name = "device-config", value = "true")
  @com.zalnoren.mbs.services.fim.annotations.Enum({
    @EnumConst(name = "BOTH", value = "0"),
    @EnumConst(name = "ONLY INDEX", value = "1"),
    @EnumConst(name = "ONLY FLOW", value = "2")})
  @Description("Display mode (ONLY FLOW, ONLY INDEX or BOTH)")
  final String PROPERTY_DISPLAY_MODE = "displayMode";

  /**
   * Ranges from 0.01 to 1000 in steps of 0.01. Following the update mode rule, 1.00 gives DIRECT
   * and, for example, 0.50 gives PULSE.
   */
  @Property(access = "RWE")
  @Attribute(name = "device-config", value = "true")
  @Numeric(min = "0.01", max = "1000", step = "0.01")
  @Description("Pulse Weight")
  final String PROPERTY_PULSE_WEIGHT = "pulseWeight";

  @Property(access = "RWE")
  @Attribute(name = "device-config", value = "true")
  @Numeric(min = "0", max = "1000000000", step = "0.01")
  @Description("Maximum displayed flow")
  final String PROPERTY_MAXIMUM_DISPLAYED_FLOW_VALUE = "maximumDisplayedFlowValue";

  @Getter(PROPERTY_INDEX)
  Double getIndex();

  @Getter(PROPERTY_FLOW)
  Double getFlow();

  @Getter(PROPERTY_UPDATE_MODE)
  UpdateModeEnum getUpdateMode();

  @Setter(PROPERTY_UPDATE_MODE)
  void setUpdateMode(UpdateModeEnum mode);

  @Getter(PROPERTY_IS_DATETIME_INTEGRATED)
  boolean getIsDateTimeIntegrated();

  @Setter(PROPERTY_IS_DATETIME_INTEGRATED)
  void setIsDateTimeIntegrated(boolean isDateTimeIntegrated);

  @Getter(PROPERTY_DISPLAY_MODE)
  DisplayModeEnum getDisplayMode();

  @Setter(PROPERTY_DISPLAY_MODE)
  void setDisplayMode(DisplayModeEnum mode);

  @Getter(PROPERTY_PULSE_WEIGHT)
  double getPulseWeight();

  @Setter(PROPERTY_PULSE_WEIGHT)
  void setPulseWeight(@Numeric(min = "0", max = "1000", step = "0.01") double pulseWeight);

  @Getter(PROPERTY_MAXIMUM_DISPLAYED_FLOW_VALUE)
  double getMaximumDisplayedFlowValue();

  @Setter(PROPERTY_MAXIMUM_DISPLAYED_FLOW_VALUE)
  void setMaximumDisplayedFlowValue(@Numeric(min = "0", max = "1000000000", step = "0.01") double maximumDisplayedFlowValue);

  /**
   * Not linked to any property constant; a boolean view of getUpdateMode().
   */
  public boolean isUpdateModePulse();

  public boolean isUpdateModeDirect();

}
