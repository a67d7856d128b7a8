/*
 * Copies a KNX boolean onto the audio functional item's mute setting through setMute.
 */
package com.welvera.domovea.devices.iot.knxbridge;

import com.welvera.domovea.devices.functional.Audio;
import com.welvera.knxbridge.processor.KNXBridgeConfiguration;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.knx.layerData.DataLink;

/**
 * Sets the audio mute state from the received KNX value
 *
 */
public class KnxAudioMuteProcessor extends AbstractKnxProcessor<Audio> {

    public KnxAudioMuteProcessor(final KNXBridgeConfiguration configuration, final DataLink knxDriver, final FunctionalItemAdminSpi functionalItemAdminSpi) {
        super(Audio.class, configuration, knxDriver, functionalItemAdminSpi);
    }

    @Override
    protected void callSpecificFunctionalItemOperation(final Audio fi, final Object dptValue, final String functionalItemProperty) {
        // instanceof is false for null, so the unboxing below cannot throw; numbers or other types
        // are logged and ignored.
        if (dptValue instanceof Boolean) {
            fi.setMute((Boolean) dptValue);
        } else {
            this.logInvalidValueReceived(dptValue);
        }
    }

}
