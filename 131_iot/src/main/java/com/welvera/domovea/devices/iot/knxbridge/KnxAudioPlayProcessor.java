/*
 * Drives audio playback from a KNX boolean: true calls play, false calls pause.
 */
package com.welvera.domovea.devices.iot.knxbridge;

import com.welvera.domovea.devices.functional.Audio;
import com.welvera.knxbridge.processor.KNXBridgeConfiguration;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.knx.layerData.DataLink;

/**
 * Starts playing on a true KNX value, pauses on a false one
 *
 */
public class KnxAudioPlayProcessor extends AbstractKnxProcessor<Audio> {

    public KnxAudioPlayProcessor(final KNXBridgeConfiguration configuration, final DataLink knxDriver, final FunctionalItemAdminSpi functionalItemAdminSpi) {
        super(Audio.class, configuration, knxDriver, functionalItemAdminSpi);
    }

    @Override
    protected void callSpecificFunctionalItemOperation(final Audio fi, final Object dptValue, final String functionalItemProperty) {
        if (dptValue instanceof Boolean) {
            if ((Boolean) dptValue) {
                // Each telegram issues a command rather than toggling, so repeating the same value
                // repeats the same call.
                fi.play();
            } else {
                fi.pause();
            }
        } else {
            // Non-boolean or null values are logged and ignored.
            this.logInvalidValueReceived(dptValue);
        }
    }

}
