/*
 * Declares a device class for the product given by the three ID annotations, taking all behaviour
 * from SwitchEmulationPT8001P8020 unchanged; its body adds only a private static logger created in
 * a static initializer.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.remotec;

import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveManufacturerId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveProductId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveProductTypeId;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;

@ZWaveManufacturerId(21076)
@ZWaveProductTypeId(33281)
@ZWaveProductId(32801)
public class SwitchEmulationPT8201P8021 extends SwitchEmulationPT8001P8020 {
    private static final ManagedLoggerV2 logger;

    static {
      logger = new ManagedLoggerV2(SwitchEmulationPT8201P8021.class);
  };
  
}
