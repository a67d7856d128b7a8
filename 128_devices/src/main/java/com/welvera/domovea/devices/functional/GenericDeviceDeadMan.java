/*
 * Adds three movement commands, up, down and stop, to a labellable generic device. Each is exposed
 * as a device-domain operation, and the custom ON and OFF labels are inherited from
 * GenericDeviceLabellable.
 */
package com.welvera.domovea.devices.functional;

import com.zalnoren.mbs.services.fim.annotations.Attribute;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

@Item
@Name("Generic Device Dead Man")
@Version("1.0.1")
@Description("Generic Device Dead Man interface.")
public interface GenericDeviceDeadMan extends GenericDeviceLabellable {

  @Operation
  @Attribute(name = "device-domain", value = "true")
  @Description("Action \"UP\" on the generic dead man device.")
  void up();

  @Operation
  @Attribute(name = "device-domain", value = "true")
  @Description("Action \"DOWN\" on the generic dead man device.")
  void down();

  /**
   * Takes no direction; it ends either movement started by up() or down().
   */
  @Operation
  @Attribute(name = "device-domain", value = "true")
  @Description("Stops on the generic dead man device.")
  void stop();
}
