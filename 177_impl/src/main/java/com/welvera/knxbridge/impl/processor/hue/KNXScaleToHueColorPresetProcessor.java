/*
 * Bridges a KNX scaling datapoint and a Hue colour preset item. Values coming from the item go to
 * the superclass unchanged for the KNX side. A value arriving from KNX is cast to an Integer and
 * loaded into the item as a preset number. Items that are not a HueColorPreset are logged as an
 * error and left unchanged.
 */
package com.welvera.knxbridge.impl.processor.hue;

import com.welvera.items.color.HueColorPreset;
import com.welvera.knxbridge.processor.GenericProcessor;
import com.welvera.knxbridge.processor.KNXBridgeConfiguration;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.knx.layerData.DataLink;

import java.io.IOException;

public class KNXScaleToHueColorPresetProcessor extends GenericProcessor {

    public KNXScaleToHueColorPresetProcessor(KNXBridgeConfiguration configuration, DataLink knxDriver, FunctionalItemAdminSpi functionalItemAdminSpi) {
        super(configuration, knxDriver, functionalItemAdminSpi);
    }

    @Override
    protected void setDptValue(Object fiPropertyValue, boolean firstEvent) {
        // The item value is forwarded as is; no conversion happens between the preset property and
        // the KNX value.
        super.setDptValue(fiPropertyValue, firstEvent);
    }

    @Override
    protected void setFiPropertyValue(Object dptValue, FunctionalItem functionalItem, String functionalItemProperty, boolean firstEvent) throws IOException {
        if (functionalItem instanceof HueColorPreset) {
            HueColorPreset colorPreset = (HueColorPreset) functionalItem;
            // The cast assumes the incoming datapoint value is an Integer: a received 3 becomes
            // loadPreset(3).
            Integer fiPropertyValue = (Integer) dptValue;
            logChangingFiPropertyValue(functionalItem, functionalItemProperty, dptValue, fiPropertyValue);
            // Unlike the volume processor, there is no check against the current value, so a
            // repeated telegram loads the same preset again.
            colorPreset.loadPreset(fiPropertyValue);
        } else {
            logFiPropertyChangeException(functionalItem, functionalItemProperty, dptValue, new IllegalArgumentException(
                    "Unexpected Functional Item instance. Expected= " + HueColorPreset.class.getName() + " .Found= " + functionalItem));
        }
    }
}
