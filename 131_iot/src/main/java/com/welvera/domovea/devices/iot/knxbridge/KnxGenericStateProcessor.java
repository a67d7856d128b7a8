/*
 * Accepts any CommonDeviceFunctional and defines no KNX-to-item operation, so useful work happens
 * only in listener mode, where the inherited path writes property changes to KNX.
 */
package com.welvera.domovea.devices.iot.knxbridge;

import com.welvera.domovea.devices.functional.CommonDeviceFunctional;
import com.welvera.knxbridge.processor.KNXBridgeConfiguration;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.knx.layerData.DataLink;

/**
 * A processor relying on the generic processor behaviour, no specific operation is called
 *
 */
public class KnxGenericStateProcessor extends AbstractKnxProcessor<CommonDeviceFunctional> {

    public KnxGenericStateProcessor(final KNXBridgeConfiguration configuration, final DataLink knxDriver, final FunctionalItemAdminSpi functionalItemAdminSpi) {
        super(CommonDeviceFunctional.class, configuration, knxDriver, functionalItemAdminSpi);
    }

    /**
     * Runs only when the property argument is set and a KNX value arrives; it then just logs a
     * warning and changes nothing.
     */
    @Override
    protected void callSpecificFunctionalItemOperation(final CommonDeviceFunctional fi, final Object dptValue, final String functionalItemProperty) {
        // Ignore the event
        this.logger.warn("[KnxBridge] This method should never be called");
    }

}
