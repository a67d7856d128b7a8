/*
 * Combines the labellable generic device with SwitchedSocket and adds one configuration flag,
 * isInverted. Its description says the flag swaps what the switch-on and switch-off methods do.
 */
package com.welvera.domovea.devices.functional;

import com.zalnoren.mbs.services.fim.annotations.Attribute;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Setter;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Generic Device On/Off functional interface
 *
 */
@Item
@Name("Generic Device On/Off")
@Version("1.0.2")
@Description("Generic Device On/Off interface.")
public interface GenericDeviceOnOff extends GenericDeviceLabellable, SwitchedSocket {

  @Property(access = "RWE")
  @Attribute(name = "device-config", value = "true")
  @Description("True when switchOn/switchOff methods should be inverted")
  final String PROPERTY_IS_INVERTED = "isInverted";

  /**
   * Primitive boolean, so the getter always yields true or false.
   */
  @Getter(PROPERTY_IS_INVERTED)
  public boolean getIsInverted();

  @Setter(PROPERTY_IS_INVERTED)
  public void setIsInverted(boolean isInverted);

}
