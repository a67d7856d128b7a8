/*
 * Applies the same key fob handling to product ID 0x0004 by inheriting everything from
 * KeyFobEmulationPT0100P0001. Only the product ID annotation differs, so scene mapping and the
 * firmware 1.2 button swap behave identically.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.zwaveme;

import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveManufacturerId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveProductId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveProductTypeId;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

@ZWaveManufacturerId( 0x0115 )
@ZWaveProductTypeId( 0x0100 )
@ZWaveProductId( 0x0004 )
@LogSource
public class KeyFobEmulationPT0100P0004 extends KeyFobEmulationPT0100P0001 {

    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(KeyFobEmulationPT0100P0004.class);

}
