/*
 * Links a KNX switch datapoint to a functional-item Switch. Values going to KNX pass through the
 * base class unchanged. Values coming from KNX are compared with the switch's isOn state and turn
 * it on or off only when they differ.
 */
package com.welvera.knxbridge.impl.processor;

import com.welvera.knxbridge.processor.GenericProcessor;
import com.welvera.knxbridge.processor.KNXBridgeConfiguration;
import com.zalnoren.mbs.services.da.items.Switch;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.knx.dpt.DPTUtility;
import com.zalnoren.mbs.services.knx.layerData.DataLink;

import java.io.IOException;

public class KNXSwitchToFiSwitchProcessor extends GenericProcessor {
    
    public KNXSwitchToFiSwitchProcessor(KNXBridgeConfiguration configuration, DataLink knxDriver, FunctionalItemAdminSpi functionalItemAdminSpi) {
        super(configuration, knxDriver, functionalItemAdminSpi);
    }
    
    @Override
    protected void setDptValue(Object fiPropertyValue, boolean firstEvent) {
        // This override only delegates, so the item value reaches the base class without any
        // conversion.
        super.setDptValue(fiPropertyValue, firstEvent);
    }
    
    /**
     * Whether to act is decided only by comparing the value with the switch's current state. The
     * first-event flag plays no part, so a matching value is never written again.
     */
    protected void  setFiPropertyValue(Object dptValue, FunctionalItem functionalItem, String functionalItemProperty, boolean firstEventg) throws IOException {
        if (functionalItem instanceof Switch) {
            Switch switchItem = (Switch) functionalItem;
            // The value is compared through DPTUtility.equals, which takes an Object and so is not
            // limited to a Boolean.
            if (!DPTUtility.equals(dptValue, switchItem.isOn())) {
                logChangingFiPropertyValue(switchItem, functionalItemProperty, dptValue, dptValue);
                // A value that differs from isOn but matches neither TRUE nor FALSE under
                // DPTUtility.equals is still logged as a change, but neither on nor off is called.
                if (DPTUtility.equals(dptValue, Boolean.TRUE)) {
                    switchItem.on();
                } else if (DPTUtility.equals(dptValue, Boolean.FALSE)) {
                    switchItem.off();
                }
            } else {
                // This branch is taken when the value already matches isOn.
                logFiNothingToChange(switchItem, functionalItemProperty, dptValue);
            }
        } else {
            // Items that are not a Switch are logged through logFiPropertyChangeException and are
            // not changed.
            logFiPropertyChangeException(functionalItem, functionalItemProperty, dptValue, new IllegalArgumentException("Unexpected Functional Item instance. Expected= " + Switch.class.getName() + " .Found= " + functionalItem));
        }
    }
}
