/*
 * Extends the 257 variant to give the same key fob behaviour under product id 258, with the same
 * manufacturer id 373 and product type id 256. It adds no methods, so everything runs through the
 * inherited chain.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.devolo;

import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveManufacturerId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveProductId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveProductTypeId;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

/**
 * KeyFobEmulationPT0100P0101 reused for another Devolo key fob product id.
 */
@ZWaveManufacturerId(373)
@ZWaveProductTypeId(256)
@ZWaveProductId(258)
@LogSource
public class KeyFobEmulationPT0100P0102 extends KeyFobEmulationPT0100P0101 {
	
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(KeyFobEmulationPT0100P0102.class);
	
}
