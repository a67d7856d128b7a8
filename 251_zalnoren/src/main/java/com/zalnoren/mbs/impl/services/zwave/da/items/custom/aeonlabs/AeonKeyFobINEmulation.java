/*
 * Binds the keyfob handling to a second product type and product id under the same manufacturer
 * id. All listening and event mapping is inherited unchanged from AeonKeyFobEmulation.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs;

import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveManufacturerId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveProductId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveProductTypeId;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

/*
 * Emulation of the Aeon 4 Button keyfob, IN product variant.
 * 
 */

@ZWaveManufacturerId(0x0086)
@ZWaveProductTypeId(0x0901)
@ZWaveProductId(0x0058)
@LogSource
public class AeonKeyFobINEmulation  extends AeonKeyFobEmulation{

	/**
	 * The inherited methods refer to the parent's private logger, so their output is attributed to
	 * AeonKeyFobEmulation.
	 */
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(AeonKeyFobINEmulation.class);
}
