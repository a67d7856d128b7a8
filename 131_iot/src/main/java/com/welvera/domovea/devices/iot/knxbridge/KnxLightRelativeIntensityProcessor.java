/*
 * Applies KNX relative dimming steps to a light's intensity, decoding each step through
 * convertAsPercentage into a signed percentage change.
 */
package com.welvera.domovea.devices.iot.knxbridge;

import com.welvera.domovea.devices.functional.Light;
import com.welvera.knxbridge.processor.KNXBridgeConfiguration;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.knx.layerData.DataLink;

public class KnxLightRelativeIntensityProcessor extends AbstractKnxRelativeProcessor<Light> {

    public KnxLightRelativeIntensityProcessor(final KNXBridgeConfiguration configuration, final DataLink knxDriver, final FunctionalItemAdminSpi functionalItemAdminSpi) {
        super(Light.class, configuration, knxDriver, functionalItemAdminSpi);
    }

    @Override
    protected void callSpecificFunctionalItemOperation(final Light fi, final Object dptValue, final String functionalItemProperty) {
        if (dptValue instanceof Number) {
            // Example: 10 (binary 1010) has step code 2 and direction bit 1, giving +50; 2 has
            // direction bit 0, giving -50; step code 0 gives 0.
            final int percentageDelta = (int) this.convertAsPercentage(((Number) dptValue).intValue());

            // The delta is passed unchanged when within -100..100, which every decoded step is.
            fi.incrementOrDecrementIntensity(inRange(percentageDelta, -100, 100));
        } else {
            this.logInvalidValueReceived(dptValue);
        }
    }

}
