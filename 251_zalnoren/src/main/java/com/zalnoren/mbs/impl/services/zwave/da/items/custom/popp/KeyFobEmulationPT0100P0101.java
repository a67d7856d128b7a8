/*
 * Reuses all behaviour of KeyFobEmulationPT0100P0001 unchanged; only the annotations differ, tying
 * the class to manufacturer 340, product type 256 and product id 257, and it adds a logger named
 * after this class.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.popp;

import com.zalnoren.mbs.impl.services.zwave.da.items.custom.zwaveme.KeyFobEmulationPT0100P0001;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveManufacturerId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveProductId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveProductTypeId;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;

@ZWaveManufacturerId(340)
@ZWaveProductTypeId(256)
@ZWaveProductId(257)
public class KeyFobEmulationPT0100P0101 extends KeyFobEmulationPT0100P0001 {
   private static final ManagedLoggerV2 logger = new ManagedLoggerV2(KeyFobEmulationPT0100P0101.class);

}
