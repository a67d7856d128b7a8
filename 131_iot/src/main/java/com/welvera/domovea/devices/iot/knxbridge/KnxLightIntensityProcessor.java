package com.welvera.domovea.devices.iot.knxbridge;

import com.welvera.domovea.devices.functional.Light;
import com.welvera.knxbridge.processor.KNXBridgeConfiguration;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.knx.layerData.DataLink;

public class KnxLightIntensityProcessor extends AbstractKnxProcessor<Light> {

    public KnxLightIntensityProcessor(final KNXBridgeConfiguration configuration, final DataLink knxDriver, final FunctionalItemAdminSpi functionalItemAdminSpi) {
        super(Light.class, configuration, knxDriver, functionalItemAdminSpi);
    }

    /**
     * Accepts any Number. The KNX value is already a percentage, so it is only rounded and then
     * clamped to 0..100 before it is applied.
     */
    @Override
    protected void callSpecificFunctionalItemOperation(final Light fi, final Object dptValue, final String functionalItemProperty) {
        if (dptValue instanceof Number) {
            // Math.round on a double returns a long, which the cast narrows to an int.
            final int value = (int) Math.round(((Number) dptValue).doubleValue());

            fi.setIntensity(inRange(value, 0, 100));
        } else {
            this.logInvalidValueReceived(dptValue);
        }
    }

    /**
     * Scales the property value by 100/255 and clamps it between 0 and 100 before writing it to KNX.
     */
    @Override
    protected void setDptValue(final Object fiPropertyValue, final boolean firstEvent) {
        // Only Number values are written to KNX. Anything else is logged and nothing is sent.
        if (fiPropertyValue instanceof Number) {
            // For example, 255 gives 100, 128 gives 50 (50.2 rounded), and 0 gives 0.
            final int value = (int) Math.round(((Number) fiPropertyValue).doubleValue() * 100 / 255);

            super.setDptValue(inRange(value, 0, 100), firstEvent);
        } else {
            this.logInvalidValueReceived(fiPropertyValue);
        }
    }

}
