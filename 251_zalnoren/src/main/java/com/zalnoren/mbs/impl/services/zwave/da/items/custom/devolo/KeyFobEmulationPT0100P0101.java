/*
 * Registers the inherited key fob emulation under manufacturer id 373, product type id 256 and
 * product id 257. It overrides no behaviour, so message handling, supported events and
 * initialisation all come from the superclass, and only the matching identifiers differ.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.devolo;

import com.zalnoren.mbs.impl.services.zwave.da.items.custom.zwaveme.KeyFobEmulationPT0100P0001;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveManufacturerId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveProductId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveProductTypeId;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

/**
 * KeyFobEmulationPT0100P0001 reused for a Devolo key fob.
 */
@ZWaveManufacturerId(373)
@ZWaveProductTypeId(256)
@ZWaveProductId(257)
@LogSource
public class KeyFobEmulationPT0100P0101 extends KeyFobEmulationPT0100P0001 {
	
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(KeyFobEmulationPT0100P0101.class);
	
}
