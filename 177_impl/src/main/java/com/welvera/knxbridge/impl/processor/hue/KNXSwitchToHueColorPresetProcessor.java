/*
 * Links a KNX switch to a Hue colour preset item so that each TRUE from KNX steps the item to its
 * next preset; FALSE is ignored. In the other direction, any item change is reported to the
 * superclass as TRUE, whatever the item's value, so the switch reads as on after every preset
 * change. Items that are not a HueColorPreset are logged with an IllegalArgumentException and left
 * unchanged.
 */
package com.welvera.knxbridge.impl.processor.hue;

import com.welvera.items.color.HueColorPreset;
import com.welvera.knxbridge.processor.GenericProcessor;
import com.welvera.knxbridge.processor.KNXBridgeConfiguration;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.knx.dpt.DPTUtility;
import com.zalnoren.mbs.services.knx.layerData.DataLink;

import java.io.IOException;

public class KNXSwitchToHueColorPresetProcessor extends GenericProcessor {

    public KNXSwitchToHueColorPresetProcessor(KNXBridgeConfiguration configuration, DataLink knxDriver, FunctionalItemAdminSpi functionalItemAdminSpi) {
        super(configuration, knxDriver, functionalItemAdminSpi);
    }

    @Override
    protected void setDptValue(Object fiPropertyValue, boolean firstEvent) {
        // The property value is discarded because a switch cannot carry a preset, so a constant
        // TRUE is reported.
        super.setDptValue(Boolean.TRUE, firstEvent);
    }

    @Override
    protected void setFiPropertyValue(Object dptValue, FunctionalItem functionalItem, String functionalItemProperty, boolean firstEvent) throws IOException {
        if (functionalItem instanceof HueColorPreset) {
            HueColorPreset hueColorPreset = (HueColorPreset) functionalItem;
            // Only TRUE triggers a step; FALSE or any other value falls through, with nothing
            // logged and nothing changed.
            if (DPTUtility.equals(dptValue, Boolean.TRUE)) {
                // The logged new value is null because the next preset is picked by the item
                // itself, not by this processor.
                logChangingFiPropertyValue(functionalItem, functionalItemProperty, dptValue, null);
                hueColorPreset.loadNextPreset();
            }
        } else {
            logFiPropertyChangeException(functionalItem, functionalItemProperty, dptValue, new IllegalArgumentException(
                    "Unexpected Functional Item instance. Expected= " + HueColorPreset.class.getName() + " .Found= " + functionalItem));
        }
    }
}
