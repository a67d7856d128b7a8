/*
 * Links KNX group telegrams to functional items of type T, working in one direction only, chosen
 * by the bridge configuration. When the functional item property argument is null, the processor
 * is a property update listener: functional item changes go to GenericProcessor to be written to
 * KNX, and incoming KNX values are ignored. Otherwise incoming values reaching setFiPropertyValue
 * are type-checked against clazz and handed to the subclass's callSpecificFunctionalItemOperation,
 * and property changes are ignored.
 */
package com.welvera.domovea.devices.iot.knxbridge;

import com.welvera.domovea.devices.functional.CommonDeviceFunctional;
import com.welvera.knxbridge.processor.GenericProcessor;
import com.welvera.knxbridge.processor.KNXBridgeConfiguration;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.layerData.DataLink;

import java.io.IOException;
import java.util.Collection;

public abstract class AbstractKnxProcessor<T extends CommonDeviceFunctional> extends GenericProcessor {

    /**
     * Runtime type token; generics are erased, so this is what the isInstance check before the
     * unchecked cast relies on.
     */
    private final Class<T> clazz;

    public AbstractKnxProcessor(final Class<T> clazz, final KNXBridgeConfiguration configuration, final DataLink knxDriver, final FunctionalItemAdminSpi functionalItemAdminSpi) {
        super(configuration, knxDriver, functionalItemAdminSpi);
        this.clazz = clazz;
    }

    @Override
    public final void processDatapointChange(final L_Data_cEMI cemiFrame, final Collection<FunctionalItem> functionalItemCollection, final boolean firstEvent) {
        // Declared final so subclasses cannot change the receive path; the direction switch is
        // applied later in setFiPropertyValue.
        super.processDatapointChange(cemiFrame, functionalItemCollection, firstEvent);
    }

    private boolean isPropertyUpdateListener() {
        // Both setFiPropertyValue and processFunctionalItemChange branch on this, so exactly one
        // of the two directions acts for a given configuration.
        return this.configuration.getFunctionalItemPropertyArg() == null;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected final void setFiPropertyValue(final Object dptValue, final FunctionalItem functionalItem, final String functionalItemProperty, final boolean firstEvent) throws IOException {
        // A mismatched item is never cast; it goes to logFiPropertyChangeException with an
        // IllegalArgumentException naming the expected and found classes.
        if (this.clazz.isInstance(functionalItem)) {
            if (this.isPropertyUpdateListener()) {
                logger.info("[KnxBridge] This processor is configured to write to KNX when receiving property change events. No action is taken when a KNX message is received.");
            } else {
                this.callSpecificFunctionalItemOperation((T) functionalItem, dptValue, functionalItemProperty);
            }
        } else {
            logFiPropertyChangeException(functionalItem, functionalItemProperty, dptValue, new IllegalArgumentException("[KnxBridge] Unexpected Functional Item instance. Expected= " + this.clazz.getName() + " .Found= " + functionalItem.getClass()));
        }
    }

    /**
     * Subclasses receive the raw DPT value and must check its type themselves, usually logging
     * with logInvalidValueReceived when it is wrong.
     */
    protected abstract void callSpecificFunctionalItemOperation(final T fi, Object dptValue, String functionalItemProperty);

    @Override
    public final void processFunctionalItemChange(final FunctionalItem functionalItem, final Object functionalItemPropertyValue, final boolean firstEvent) {
        if (this.isPropertyUpdateListener()) {
            // Only in listener mode does the base class forward the property value towards KNX.
            super.processFunctionalItemChange(functionalItem, functionalItemPropertyValue, firstEvent);
        } else {
            logger.info("[KnxBridge] This processor is configured to write to call specific operation when receiving KNX message. No action is taken when a property value changes.");
        }
    }

    /**
     * Events received in a short period are never skipped by this processor
     *
     * @return
     */
    public boolean skipNewEventsInShortPeriod() {
        // Unboxed to false.
        return Boolean.FALSE;
    }

    /**
     * Clamps the value between the given minimum and maximum.
     *
     * @param value
     * @param min
     * @param max
     *
     * @return
     */
    protected static int inRange(final int value, final int min, final int max) {
        // Example: inRange(120, 0, 100) gives min(120, 100) = 100 and inRange(-5, 0, 100) gives 0;
        // if min exceeds max, the result is always max.
        return Math.min(Math.max(value, min), max);
    }

    /**
     * Log a warning about an invalid DPT value received
     *
     * @param dptValue
     */
    protected void logInvalidValueReceived(final Object dptValue) {
        // Called when the DPT value is not of the expected type; nothing is changed.
        this.logger.warn("[KnxBridge] No operation to call, value received is [{}]", dptValue);
    }
}
