/*
 * Starts one fixed favorite on the audio item whenever a true KNX value arrives; the favorite
 * index is set at construction.
 */
package com.welvera.domovea.devices.iot.knxbridge;

import com.welvera.domovea.devices.functional.Audio;
import com.welvera.knxbridge.processor.KNXBridgeConfiguration;
import com.welvera.knxbridge.processor.Processor;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.knx.layerData.DataLink;

/**
 * Start playing the added favorite index
 *
 *
 */
public class KnxAudioPlayFavoriteProcessor extends AbstractKnxProcessor<Audio> implements Processor {
    /**
     * The favorite index to be started
     */
    private int favoriteIndex;

    public KnxAudioPlayFavoriteProcessor(final KNXBridgeConfiguration configuration, final DataLink knxDriver, final FunctionalItemAdminSpi functionalItemAdminSpi, final int favoriteIndex) {
        super(Audio.class, configuration, knxDriver, functionalItemAdminSpi);
        // The index is stored as given and passed unchanged to playFavorite; no range check
        // happens here.
        this.favoriteIndex = favoriteIndex;
    }

    @Override
    protected void callSpecificFunctionalItemOperation(final Audio fi, final Object dptValue, final String functionalItemProperty) {
        if (dptValue instanceof Boolean) {
            if ((Boolean) dptValue) {
                // Only true acts; a false value is dropped silently without any log, unlike a
                // wrong type.
                fi.playFavorite(this.favoriteIndex);
            }
        } else {
            // Non-boolean or null values are logged and ignored.
            this.logInvalidValueReceived(dptValue);
        }
    }

}
