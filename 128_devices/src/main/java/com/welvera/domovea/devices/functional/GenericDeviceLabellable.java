/*
 * Adds two custom action labels, one for ON and one for OFF, to the common device contract. Each
 * is a read-write configuration property with its own getter and setter pair, and the interface is
 * hidden from the Swagger description.
 */
package com.welvera.domovea.devices.functional;

import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.annotations.Attribute;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Setter;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Common Generic Device functional interface
 */
@Item
@Name("Generic Labellable Device")
@Version("1.0.1")
@Description("Generic Labellable Device interface.")
@SwaggerIgnore
public interface GenericDeviceLabellable extends CommonDeviceFunctional {

  /**
   * Both labels are tagged device-config, so they belong with the configuration properties, not
   * the live device-domain values.
   */
  @Property(access = "RWE")
  @Attribute(name = "device-config", value = "true")
  @Description("The custom label for ON action.")
  final String PROPERTY_CUSTOM_LABEL_ON = "customLabelOn";

  @Property(access = "RWE")
  @Attribute(name = "device-config", value = "true")
  @Description("The custom label for OFF action")
  final String PROPERTY_CUSTOM_LABEL_OFF = "customLabelOff";

  /**
   * Returns the label as stored; the interface sets no default.
   */
  @Getter(PROPERTY_CUSTOM_LABEL_ON)
  public String getCustomLabelOn();

  @Setter(PROPERTY_CUSTOM_LABEL_ON)
  public void setCustomLabelOn(String customLabelOn);

  @Getter(PROPERTY_CUSTOM_LABEL_OFF)
  public String getCustomLabelOff();

  @Setter(PROPERTY_CUSTOM_LABEL_OFF)
  public void setCustomLabelOff(String customLabelOff);

}
