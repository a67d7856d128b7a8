/*
 * Turns a KNX boolean into a track skip on the audio item: true calls nextTrack, false calls
 * previousTrack.
 */
package com.welvera.domovea.devices.iot.knxbridge;

import com.welvera.domovea.devices.functional.Audio;
import com.welvera.knxbridge.processor.KNXBridgeConfiguration;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.knx.layerData.DataLink;

/**
 * Skips to the next track on a true KNX value, to the previous track on a false one
 *
 *
 */
public class KnxAudioNextPreviousProcessor extends AbstractKnxProcessor<Audio> {

    public KnxAudioNextPreviousProcessor(final KNXBridgeConfiguration configuration, final DataLink knxDriver, final FunctionalItemAdminSpi functionalItemAdminSpi) {
        super(Audio.class, configuration, knxDriver, functionalItemAdminSpi);
    }

    @Override
    protected void callSpecificFunctionalItemOperation(final Audio fi, final Object dptValue, final String functionalItemProperty) {
        if (dptValue instanceof Boolean) {
            // Both values cause an action, so every valid boolean telegram moves exactly one
            // track.
            if ((Boolean) dptValue) {
                fi.nextTrack();
            } else {
                fi.previousTrack();
            }
        } else {
            // Non-boolean or null values are only logged.
            this.logInvalidValueReceived(dptValue);
        }
    }

}
