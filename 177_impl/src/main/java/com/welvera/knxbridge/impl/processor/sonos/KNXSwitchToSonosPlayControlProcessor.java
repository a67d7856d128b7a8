/*
 * Routes a KNX switch to one of three Sonos PlayControl actions, picked once in the constructor
 * from the configured property name. "state" toggles play and pause, "currentTrack" moves to the
 * next or previous track, and "playRingtone" plays the ringtone named by the first property
 * argument. The outer class implements all three Processor methods by forwarding to the chosen
 * inner GenericProcessor, so all event handling lives in the inner classes. Only the play-state
 * variant sends a value back to KNX. The inner classes are non-static so the ringtone variant can
 * read the outer class's property argument array.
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
import com.zalnoren.mbs.services.sonos.da.items.PlayControl;

import java.io.IOException;
import java.util.Collection;

public class KNXSwitchToSonosPlayControlProcessor implements Processor {

    /**
     * The inner processor chosen by the constructor; every Processor call on this object is
     * forwarded to it.
     */
    private Processor delegate = null;
    /**
     * Property arguments from the configuration, shared with the inner classes; only
     * KNXSwitchToRingtone reads them, using the first entry as the ringtone name.
     */
    private String[] functionalItemPropertyArg;

    public KNXSwitchToSonosPlayControlProcessor(KNXBridgeConfiguration configuration, DataLink knxDriver, FunctionalItemAdminSpi functionalItemAdminSpi) {

        functionalItemPropertyArg = configuration.getFunctionalItemPropertyArg();
        String functionalItemProperty = configuration.getFunctionalItemProperty();
        // The match is exact and case-sensitive. The literal comes first, so a null property name
        // is compared without being dereferenced.
        if ("state".equals(functionalItemProperty)) {
            delegate = new KNXSwitchToPlayState(configuration, knxDriver, functionalItemAdminSpi);
        } else if ("currentTrack".equals(functionalItemProperty)) {
            delegate = new KNXSwitchToCurrentTrack(configuration, knxDriver, functionalItemAdminSpi);
        } else if ("playRingtone".equals(functionalItemProperty)) {
            delegate = new KNXSwitchToRingtone(configuration, knxDriver, functionalItemAdminSpi);
        }
    }

    @Override
    public void processFunctionalItemChange(FunctionalItem functionalItem, Object functionalItemPropertyValue, boolean firstEvent) {
        // Forwarded unchanged; the delegate's setDptValue override decides what, if anything, goes
        // to KNX.
        delegate.processFunctionalItemChange(functionalItem, functionalItemPropertyValue, firstEvent);
    }

    @Override
    public void processDatapointChange(L_Data_cEMI cemiFrame, Collection<FunctionalItem> functionalItemCollection, boolean firstEvent) {
        delegate.processDatapointChange(cemiFrame, functionalItemCollection, firstEvent);
    }

    @Override
    public boolean skipNewEventsInShortPeriod() {
        // Also forwarded, so the play-state variant answers false while the track and ringtone
        // variants keep the GenericProcessor behaviour.
        return delegate.skipNewEventsInShortPeriod();
    }

    /**
     * Mirrors the playing state as a boolean and applies received booleans as play or pause; it
     * also overrides the short-period skipping answer.
     */
    class KNXSwitchToPlayState extends GenericProcessor {

        private KNXSwitchToPlayState(KNXBridgeConfiguration configuration, DataLink knxDriver, FunctionalItemAdminSpi functionalItemAdminSpi) {
            super(configuration, knxDriver, functionalItemAdminSpi);
        }

        @Override
        protected void setDptValue(Object fiPropertyValue, boolean firstEvent) {
            boolean switchState;
            // Reference comparison works because enum constants are singletons. Every other state,
            // and null, reports FALSE, so the switch reads on only while PLAYING.
            if (fiPropertyValue == PlayControl.State.PLAYING) {
                switchState = Boolean.TRUE;
            } else {
                switchState = Boolean.FALSE;
            }
            // The primitive is autoboxed back to a Boolean for the superclass.
            super.setDptValue(switchState, firstEvent);
        }

        @Override
        protected void setFiPropertyValue(Object dptValue, FunctionalItem functionalItem, String functionalItemProperty, boolean firstEvent) throws IOException {
            if (functionalItem instanceof PlayControl) {
                PlayControl playControl = (PlayControl) functionalItem;
                // The current state is checked first so a command that matches what is already
                // happening is not re-sent. TRUE while PLAYING, or FALSE while not PLAYING, does
                // nothing and logs nothing.
                if ((DPTUtility.equals(dptValue, Boolean.TRUE)) && (playControl.getState() != PlayControl.State.PLAYING)) {
                    logChangingFiPropertyValue(functionalItem, functionalItemProperty, dptValue, PlayControl.State.PLAYING);
                    playControl.play();
                } else if ((DPTUtility.equals(dptValue, Boolean.FALSE)) && (playControl.getState() == PlayControl.State.PLAYING)) {
                    // PAUSED is logged as the target because pause() is called rather than a stop.
                    logChangingFiPropertyValue(functionalItem, functionalItemProperty, dptValue, PlayControl.State.PAUSED);
                    playControl.pause();
                }
            } else {
                logFiPropertyChangeException(functionalItem, functionalItemProperty, dptValue, new IllegalArgumentException(
                        "Unexpected Functional Item instance. Expected= " + PlayControl.class.getName() + " .Found= " + functionalItem));
            }
        }

        @Override
        public boolean skipNewEventsInShortPeriod() {
            // Boolean.FALSE is unboxed to false, so this variant does not ask for new events in a
            // short period to be skipped, unlike what the other variants inherit.
            return Boolean.FALSE;
        }
    }

    /**
     * One-way control: TRUE advances to the next track and FALSE returns to the previous one. Item
     * changes produce no KNX value.
     */
    private class KNXSwitchToCurrentTrack extends GenericProcessor {

        public KNXSwitchToCurrentTrack(KNXBridgeConfiguration configuration, DataLink knxDriver, FunctionalItemAdminSpi functionalItemAdminSpi) {
            super(configuration, knxDriver, functionalItemAdminSpi);
        }

        @Override
        protected void setDptValue(Object fiPropertyValue, boolean firstEvent) {
            // no dptValue in this configuration
        }

        @Override
        protected void setFiPropertyValue(Object dptValue, FunctionalItem functionalItem, String functionalItemProperty, boolean firstEvent) throws IOException {
            if (functionalItem instanceof PlayControl) {
                PlayControl playControl = (PlayControl) functionalItem;
                // There is no current-state check, so every TRUE or FALSE moves one track, and
                // repeated telegrams move it repeatedly.
                if (DPTUtility.equals(dptValue, Boolean.TRUE)) {
                    // No target value is logged since the resulting track is decided by the
                    // player.
                    logChangingFiPropertyValue(functionalItem, functionalItemProperty, dptValue, null);
                    playControl.next();
                } else if (DPTUtility.equals(dptValue, Boolean.FALSE)) {
                    logChangingFiPropertyValue(functionalItem, functionalItemProperty, dptValue, null);
                    playControl.previous();
                }
            } else {
                logFiPropertyChangeException(functionalItem, functionalItemProperty, dptValue, new IllegalArgumentException(
                        "Unexpected Functional Item instance. Expected= " + PlayControl.class.getName() + " .Found= " + functionalItem));
            }
        }
    }

    /**
     * Plays the ringtone named by the first property argument each time TRUE arrives; FALSE and
     * other values are ignored, and item changes produce no KNX value.
     */
    private class KNXSwitchToRingtone extends GenericProcessor {

        private KNXSwitchToRingtone(KNXBridgeConfiguration configuration, DataLink knxDriver, FunctionalItemAdminSpi functionalItemAdminSpi) {
            super(configuration, knxDriver, functionalItemAdminSpi);
        }

        @Override
        protected void setDptValue(Object fiPropertyValue, boolean firstEvent) {
            // no dptValue in this configuration
        }

        @Override
        protected void setFiPropertyValue(Object dptValue, FunctionalItem functionalItem, String functionalItemProperty, boolean firstEvent) throws IOException {
            if (functionalItem instanceof PlayControl) {
                PlayControl playControl = (PlayControl) functionalItem;
                if (DPTUtility.equals(dptValue, Boolean.TRUE)) {
                    // The argument is checked only when TRUE arrives, so a missing or empty name
                    // shows up at use rather than at construction. The error log records the
                    // argument array in place of the datapoint value, which shows the
                    // configuration that failed.
                    if (functionalItemPropertyArg != null && functionalItemPropertyArg.length > 0 && functionalItemPropertyArg[0].length() > 0) {
                        logChangingFiPropertyValue(functionalItem, functionalItemProperty, dptValue, functionalItemPropertyArg[0]);
                        playControl.playRingtone(functionalItemPropertyArg[0]);
                    } else {
                        logFiPropertyChangeException(functionalItem, functionalItemProperty, functionalItemPropertyArg,
                                new IllegalArgumentException("Configuration Functional Property argument cannot be null or empty"));
                    }
                }
            } else {
                logFiPropertyChangeException(functionalItem, functionalItemProperty, dptValue,
                        new IllegalArgumentException("Unexpected Functional Item instance. Expected= " + PlayControl.class.getName() + " .Found= " + functionalItem));
            }
        }
    }
}
