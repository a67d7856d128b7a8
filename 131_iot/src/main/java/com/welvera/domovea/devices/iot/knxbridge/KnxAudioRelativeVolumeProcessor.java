/*
 * Applies KNX relative dimming steps to the audio volume, decoding each step through
 * convertAsPercentage into a signed percentage change.
 */
package com.welvera.domovea.devices.iot.knxbridge;

import com.welvera.domovea.devices.functional.Audio;
import com.welvera.knxbridge.processor.KNXBridgeConfiguration;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.knx.layerData.DataLink;

public class KnxAudioRelativeVolumeProcessor extends AbstractKnxRelativeProcessor<Audio> {

    public KnxAudioRelativeVolumeProcessor(final KNXBridgeConfiguration configuration, final DataLink knxDriver, final FunctionalItemAdminSpi functionalItemAdminSpi) {
        super(Audio.class, configuration, knxDriver, functionalItemAdminSpi);
    }

    @Override
    protected void callSpecificFunctionalItemOperation(final Audio fi, final Object dptValue, final String functionalItemProperty) {
        if (dptValue instanceof Number) {
            // Example: 11 (binary 1011) has step code 3 and direction bit 1, giving +100/4 = +25;
            // 1 gives -100; step code 7 gives 1.5625, truncated to 1.
            final int percentageDelta = (int) this.convertAsPercentage(((Number) dptValue).intValue());

            // The decoded delta never exceeds 100 in magnitude, so the clamp keeps it at most
            // within -100..100.
            fi.incrementOrDecrementVolume(inRange(percentageDelta, -100, 100));
        } else {
            this.logInvalidValueReceived(dptValue);
        }
    }

}
