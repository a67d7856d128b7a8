/*
 * Passes a functional item's numeric reading one way, to KNX. setDptValue removes the Quantity
 * wrapper and sends only its Number, so the unit is dropped. KNX values are never written back to
 * the item, and short-period skipping is turned off.
 */
package com.welvera.knxbridge.impl.processor;

import com.welvera.knxbridge.processor.GenericProcessor;
import com.welvera.knxbridge.processor.KNXBridgeConfiguration;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.knx.layerData.DataLink;
import com.zalnoren.mbs.services.units.Quantity;

public class KNXSensorToFiSensorProcessor extends GenericProcessor {
    
    public KNXSensorToFiSensorProcessor(KNXBridgeConfiguration configuration, DataLink knxDriver, FunctionalItemAdminSpi functionalItemAdminSpi) {
        super(configuration, knxDriver, functionalItemAdminSpi);
    }
    
    @Override
    protected void setDptValue(Object fiPropertyValue, boolean firstEvent) {
        // A value that is not a Quantity is logged and no datapoint value is sent.
        if (fiPropertyValue instanceof Quantity) {
            Number quantityValue = ((Quantity) fiPropertyValue).getValue();
            super.setDptValue(quantityValue, firstEvent);
        } else {
            logDptValueException(configuration.getKnxGroupAddressString(), datapoint.getType(), new IllegalArgumentException("Unexpected Functional Item property Value. Expected= " + Quantity.class.getName() + " .Found= " + fiPropertyValue));
        }
    }
    
    /**
     * Left empty, so telegrams arriving from KNX never change the sensor item.
     */
    protected void setFiPropertyValue(Object dptValue, FunctionalItem functionalItem, String functionalItemProperty, boolean firstEvent) {
        // do nothing
    }
    
    public boolean skipNewEventsInShortPeriod() {
        // Boolean.FALSE is unboxed to the primitive false.
        return Boolean.FALSE;
    }
}
