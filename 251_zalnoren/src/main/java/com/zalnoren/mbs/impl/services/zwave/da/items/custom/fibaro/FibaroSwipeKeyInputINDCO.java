/*
 * Registers the same swipe-controller behaviour for product id 0x6000, with the same manufacturer
 * and product type ids. The class declares no methods, so scene handling, event publishing and the
 * supported events all come unchanged from the European device class.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.fibaro;

import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveManufacturerId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveProductId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveProductTypeId;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

@ZWaveManufacturerId(0x010F) // Fibaro
@ZWaveProductTypeId(0x0D01) // Wall Controller
@ZWaveProductId(0x6000)
@LogSource
public class FibaroSwipeKeyInputINDCO extends FibaroSwipeKeyInputEUDCO {
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(FibaroSwipeKeyInputINDCO.class);
}
