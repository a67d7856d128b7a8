package com.welvera.domovea.devices.iot.knxbridge;

import com.welvera.domovea.devices.functional.CommonDeviceFunctional;
import com.welvera.knxbridge.processor.KNXBridgeConfiguration;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.knx.layerData.DataLink;

/**
 * Base for processors that receive KNX step codes meaning "change by" rather than an absolute
 * value.
 */
public abstract class AbstractKnxRelativeProcessor<T extends CommonDeviceFunctional> extends AbstractKnxProcessor<T> {

    public AbstractKnxRelativeProcessor(final Class<T> clazz, final KNXBridgeConfiguration configuration, final DataLink knxDriver, final FunctionalItemAdminSpi functionalItemAdminSpi) {
        super(clazz, configuration, knxDriver, functionalItemAdminSpi);
    }

    /**
     * Interprets the KNX Dimmer specific encoding and provides a percentage.
     *
     * @param intValue
     *
     * @return
     */
    protected double convertAsPercentage(final int intValue) {
        // The low 3 bits hold the step code, and 0 means stop, which gives no change.
        final int stepCode = intValue & 7;

        if (stepCode == 0) {
            return 0;
        } else {
            // Bit 3 holds the direction: 1 increases and 0 decreases.
            final int increaseOrDecrease = intValue >> 3 & 1;

            // Each step code halves the amount. For example, 11 (binary 1011) has step 3 and
            // direction up, giving +100/4 = +25. A value of 1 gives -100, and 7 gives -1.5625.
            return (increaseOrDecrease == 1 ? 1.0 : -1.0) * (100.0 / Math.pow(2.0, stepCode - 1.0));
        }
    }

    /**
     * This class is for relative values, where it is impossible to known what is the new or the old value. A warning is logged if this method is called.
     */
    @Override
    protected void setDptValue(final Object fiPropertyValue, final boolean firstEvent) {
        // Relative processors never write a value back to KNX. This call only logs a warning.
        this.logger.warn("[KnxBridge] This method should never be called");
    }

}
