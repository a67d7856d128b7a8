/*
 * Copies a KNX boolean onto the audio item's repeat mode through setRepeatActive.
 */
package com.welvera.domovea.devices.iot.knxbridge;

import com.welvera.domovea.devices.functional.Audio;
import com.welvera.knxbridge.processor.KNXBridgeConfiguration;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.knx.layerData.DataLink;

public class KnxAudioRepeatProcessor extends AbstractKnxProcessor<Audio> {

    public KnxAudioRepeatProcessor(final KNXBridgeConfiguration configuration, final DataLink knxDriver, final FunctionalItemAdminSpi functionalItemAdminSpi) {
        super(Audio.class, configuration, knxDriver, functionalItemAdminSpi);
    }

    @Override
    protected void callSpecificFunctionalItemOperation(final Audio fi, final Object dptValue, final String functionalItemProperty) {
        if (dptValue instanceof Boolean) {
            // The instanceof check excludes null before unboxing; other types are logged and
            // ignored.
            fi.setRepeatActive((Boolean) dptValue);
        } else {
            this.logInvalidValueReceived(dptValue);
        }
    }

}
