/*
 * Routes a KNX switch to a Sonos PlaylistControl action, picked once in the constructor from the
 * configured property name: "playSonosFavourite" or "playSonosPlaylist". Each variant starts the
 * item named by the first property argument when TRUE arrives and ignores other values. The outer
 * class forwards its three Processor methods to the chosen inner GenericProcessor. Neither variant
 * sends values back to KNX. The inner classes are non-static so they can read the outer class's
 * argument array.
 */
package com.welvera.knxbridge.impl.processor.sonos;

import com.welvera.knxbridge.processor.GenericProcessor;
import com.welvera.knxbridge.processor.KNXBridgeConfiguration;
import com.welvera.knxbridge.processor.Processor;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.dpt.DPTUtility;
import com.zalnoren.mbs.services.knx.layerData.DataLink;
import com.zalnoren.mbs.services.sonos.da.items.PlaylistControl;

import java.io.IOException;
import java.util.Collection;

public class KNXSwitchToSonosPlaylistControlProcessor implements Processor {

    /**
     * Chosen in the constructor and the target of every forwarded Processor call.
     */
    private Processor delegate = null;
    /**
     * Configured property arguments; the first entry is the name of the favourite or playlist to
     * start.
     */
    private String[] fiPropertyArg;

    public KNXSwitchToSonosPlaylistControlProcessor(KNXBridgeConfiguration configuration, DataLink knxDriver, FunctionalItemAdminSpi functionalItemAdminSpi) {
        fiPropertyArg = configuration.getFunctionalItemPropertyArg();
        String functionalItemProperty = configuration.getFunctionalItemProperty();
        // The match is exact and case-sensitive, with the literal first, so a null property name
        // is compared without being dereferenced.
        if ("playSonosFavourite".equals(functionalItemProperty)) {
            delegate = new KNXSwitchToPlayFavourite(configuration, knxDriver, functionalItemAdminSpi);
        } else if ("playSonosPlaylist".equals(functionalItemProperty)) {
            delegate = new KNXSwitchToPlayPlaylist(configuration, knxDriver, functionalItemAdminSpi);
        }
    }

    @Override
    public void processFunctionalItemChange(FunctionalItem functionalItem, Object functionalItemPropertyValue, boolean firstEvent) {
        delegate.processFunctionalItemChange(functionalItem, functionalItemPropertyValue, firstEvent);
    }

    @Override
    public void processDatapointChange(L_Data_cEMI cemiFrame, Collection<FunctionalItem> functionalItemCollection, boolean firstEvent) {
        delegate.processDatapointChange(cemiFrame, functionalItemCollection, firstEvent);
    }

    @Override
    public boolean skipNewEventsInShortPeriod() {
        // Neither inner variant overrides this method, so the answer comes from GenericProcessor.
        return delegate.skipNewEventsInShortPeriod();
    }

    /**
     * Starts the Sonos favourite named by the first property argument when TRUE arrives.
     */
    private class KNXSwitchToPlayFavourite extends GenericProcessor {

        public KNXSwitchToPlayFavourite(KNXBridgeConfiguration configuration, DataLink knxDriver, FunctionalItemAdminSpi functionalItemAdminSpi) {
            super(configuration, knxDriver, functionalItemAdminSpi);
        }

        @Override
        protected void setDptValue(Object fiPropertyValue, boolean firstEvent) {
            // no dptValue in this configuration
        }

        @Override
        protected void setFiPropertyValue(Object dptValue, FunctionalItem functionalItem, String functionalItemProperty, boolean firstEvent) throws IOException {
            PlaylistControl playlistControl = (PlaylistControl) functionalItem;
            // Only the presence of an entry is checked, not that it is non-empty. The check comes
            // before the TRUE test, so a missing argument is logged on every telegram, FALSE
            // included.
            if (fiPropertyArg != null && fiPropertyArg.length > 0) {
                if (DPTUtility.equals(dptValue, Boolean.TRUE)) {
                    logChangingFiPropertyValue(functionalItem, functionalItemProperty, dptValue, fiPropertyArg[0]);
                    // Repeated TRUE telegrams start the favourite again each time, since no
                    // current state is consulted.
                    playlistControl.playSonosFavourite(fiPropertyArg[0]);
                }
            } else {
                logFiPropertyChangeException(functionalItem, functionalItemProperty, dptValue,
                        new IllegalArgumentException("Configuration Functional Property argument cannot be null or empty"));
            }
        }
    }

    /**
     * Follows the same flow as the favourite variant but calls playSonosPlaylist, and it also
     * checks the item type and that the first argument is non-empty.
     */
    private class KNXSwitchToPlayPlaylist extends GenericProcessor {

        public KNXSwitchToPlayPlaylist(KNXBridgeConfiguration configuration, DataLink knxDriver, FunctionalItemAdminSpi functionalItemAdminSpi) {
            super(configuration, knxDriver, functionalItemAdminSpi);
        }

        @Override
        protected void setDptValue(Object fiPropertyValue, boolean firstEvent) {
            // no dptValue in this configuration
        }

        @Override
        protected void setFiPropertyValue(Object dptValue, FunctionalItem functionalItem, String functionalItemProperty, boolean firstEvent) throws IOException {
            if (functionalItem instanceof PlaylistControl) {
                PlaylistControl playlistControl = (PlaylistControl) functionalItem;
                // The argument is checked before the value, so a misconfiguration is logged on any
                // telegram. With a valid name, only TRUE starts the playlist and FALSE does
                // nothing.
                if (fiPropertyArg != null && fiPropertyArg.length > 0 && fiPropertyArg[0].length() > 0) {
                    if (DPTUtility.equals(dptValue, Boolean.TRUE)) {
                        logChangingFiPropertyValue(functionalItem, functionalItemProperty, dptValue, fiPropertyArg[0]);
                        playlistControl.playSonosPlaylist(fiPropertyArg[0]);
                    }
                } else {
                    logFiPropertyChangeException(functionalItem, functionalItemProperty, dptValue,
                            new IllegalArgumentException("Configuration Functional Property argument cannot be null or empty"));
                }
            } else {
                logFiPropertyChangeException(functionalItem, functionalItemProperty, dptValue, new IllegalArgumentException(
                        "Unexpected Functional Item instance. Expected= " + PlaylistControl.class.getName() + " .Found= " + functionalItem));
            }
        }
    }
}
