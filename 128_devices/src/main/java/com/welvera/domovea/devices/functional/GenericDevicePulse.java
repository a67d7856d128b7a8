/*
 * Extends PulseDevice with a device-domain on/off state, a configurable label for the pulse
 * command and a switch-on operation. The label has a getter and setter pair, while the on state is
 * exposed through a getter only.
 */
package com.welvera.domovea.devices.functional;

import com.zalnoren.mbs.services.fim.annotations.Attribute;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Setter;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Common Generic Device Pulse functional interface
 */
@Item
@Name("Generic Device Pulse")
@Version("1.0.1")
@Description("Generic Device Pulse interface.")
public interface GenericDevicePulse extends PulseDevice {

  /**
   * Declared without an access string and with a getter only, so the interface offers no setter
   * for it.
   */
  @Property
  @Attribute(name = "device-domain", value = "true")
  @Description("True value represents that the generic device is turned on, otherwise the generic device is turned off.")
  final String PROPERTY_IS_ON = "isOn";

  /**
   * A device-config property, unlike PROPERTY_IS_ON, which is tagged device-domain.
   */
  @Property(access = "RWE")
  @Attribute(name = "device-config", value = "true")
  @Description("The custom label for the PULSE command")
  final String PROPERTY_CUSTOM_LABEL_PULSE = "customLabelPulse";

  /**
   * Boxed Boolean, so the getter can return null as well as true or false.
   */
  @Getter(PROPERTY_IS_ON)
  Boolean getIsOn();

  @Getter(PROPERTY_CUSTOM_LABEL_PULSE)
  String getCustomLabelPulse();

  @Setter(PROPERTY_CUSTOM_LABEL_PULSE)
  void setCustomLabelPulse(String customLabelPulse);

  /**
   * Only switchOn() is declared here; the interface has no matching switch-off operation.
   */
  @Operation
  @Attribute(name = "device-domain", value = "true")
  @Description("Switch on the generic on/off device.")
  void switchOn();
}
