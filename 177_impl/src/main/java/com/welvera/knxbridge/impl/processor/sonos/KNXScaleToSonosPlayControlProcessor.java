/*
 * Maps a KNX scaling datapoint onto the volume of a Sonos PlayControl item. Item values go to the
 * superclass unchanged. A KNX value is cast to Integer and written as the volume. Equal values are
 * skipped after the first event, and items that are not a PlayControl are logged as errors.
 */
package com.welvera.knxbridge.impl.processor.sonos;

import com.welvera.knxbridge.processor.GenericProcessor;
import com.welvera.knxbridge.processor.KNXBridgeConfiguration;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.knx.layerData.DataLink;
import com.zalnoren.mbs.services.sonos.da.items.PlayControl;

import java.io.IOException;

public class KNXScaleToSonosPlayControlProcessor extends GenericProcessor {

    public KNXScaleToSonosPlayControlProcessor(KNXBridgeConfiguration configuration, DataLink knxDriver, FunctionalItemAdminSpi functionalItemAdminSpi) {
        super(configuration, knxDriver, functionalItemAdminSpi);
    }

    @Override
    protected void setDptValue(Object fiPropertyValue, boolean firstEvent) {
        // The volume is passed through without scaling, so KNX and the item share the same numeric
        // range.
        super.setDptValue(fiPropertyValue, firstEvent);
    }

    @Override
    protected void setFiPropertyValue(Object dptValue, FunctionalItem functionalItem, String functionalItemProperty, boolean firstEvent) throws IOException {
        if (functionalItem instanceof PlayControl) {
            PlayControl playControl = (PlayControl) functionalItem;
            // The cast assumes the datapoint value is an Integer.
            Integer fiPropertyValue = (Integer) dptValue;
            // The first event is always written, even when it matches, so the initial state is
            // pushed once. Later, if getVolume() already equals the value (say both 40), only a
            // nothing-to-change entry is logged and setVolume is not called.
            if (!firstEvent && areEqual(playControl.getVolume(), fiPropertyValue)) {
                logFiNothingToChange(functionalItem, functionalItemProperty, fiPropertyValue);
            } else {
                logChangingFiPropertyValue(functionalItem, functionalItemProperty, dptValue, fiPropertyValue);
                playControl.setVolume(fiPropertyValue);
            }
        } else {
            logFiPropertyChangeException(functionalItem, functionalItemProperty, dptValue, new IllegalArgumentException(
                    "Unexpected Functional Item instance. Expected= " + PlayControl.class.getName() + " .Found= " + functionalItem));
        }
    }
}
