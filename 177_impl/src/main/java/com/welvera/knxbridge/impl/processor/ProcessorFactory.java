/*
 * Chooses and caches one Processor for each KNXBridgeConfiguration. On the first call for a
 * configuration, getProcessor picks an implementation from the datapoint type and then from the
 * functional item's type, falls back to GenericProcessor, and stores the result in a shared static
 * map. Later calls with an equal configuration return the cached instance, whatever functional
 * item they pass. cleanProcessor removes a configuration's entry so that the next getProcessor
 * call builds a new processor.
 */
package com.welvera.knxbridge.impl.processor;

import com.welvera.items.color.HueColorPreset;
import com.welvera.knxbridge.impl.processor.hue.KNXScaleToHueColorPresetProcessor;
import com.welvera.knxbridge.impl.processor.hue.KNXSwitchToHueColorPresetProcessor;
import com.welvera.knxbridge.impl.processor.sonos.KNXScaleToSonosPlayControlProcessor;
import com.welvera.knxbridge.impl.processor.sonos.KNXSwitchToSonosGroupManagerProcessor;
import com.welvera.knxbridge.impl.processor.sonos.KNXSwitchToSonosPlayControlProcessor;
import com.welvera.knxbridge.impl.processor.sonos.KNXSwitchToSonosPlaylistControlProcessor;
import com.welvera.knxbridge.impl.processor.sonos.KNXTextToSonosGroupManagerProcessor;
import com.welvera.knxbridge.impl.processor.sonos.KNXTextToSonosPlayControlProcessor;
import com.welvera.knxbridge.processor.GenericProcessor;
import com.welvera.knxbridge.processor.KNXBridgeConfiguration;
import com.welvera.knxbridge.processor.Processor;
import com.zalnoren.mbs.services.da.items.Actuator;
import com.zalnoren.mbs.services.da.items.Sensor;
import com.zalnoren.mbs.services.da.items.Switch;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.knx.dpt.DatapointType;
import com.zalnoren.mbs.services.knx.layerData.DataLink;
import com.zalnoren.mbs.services.sonos.da.items.GroupManagerControl;
import com.zalnoren.mbs.services.sonos.da.items.PlayControl;
import com.zalnoren.mbs.services.sonos.da.items.PlaylistControl;

import java.util.HashMap;
import java.util.Map;

public class ProcessorFactory {
    
    /**
     * The map is keyed by configuration, so whether a cached processor is reused depends on
     * KNXBridgeConfiguration's equals and hashCode. Entries stay in the map until cleanProcessor
     * removes them.
     */
    private static final Map<KNXBridgeConfiguration, Processor> processorMap = new HashMap<>();
    
    /**
     * The functional item is used only when the cache has no entry for the configuration. After
     * that, an equal configuration gets the same processor even if it is paired with a different
     * item type.
     */
    public static Processor getProcessor(KNXBridgeConfiguration configuration, DataLink knxDriver, FunctionalItemAdminSpi functionalItemAdminSpi, FunctionalItem functionalItem) {
        Processor processor = processorMap.get(configuration);
        if (processor == null) {
            DatapointType datapointType = configuration.getKnxDatapoint().getType(); 
            // Only the first branch whose datapoint condition matches is tried. If no item type
            // matches inside that branch, later branches are not tried and the fallback applies,
            // e.g. DPT_SWITCH with a Sensor item gets GenericProcessor.
            if (datapointType == DatapointType.DPT_SWITCH) {
                if (functionalItem instanceof Switch) {
                    processor = new KNXSwitchToFiSwitchProcessor(configuration, knxDriver, functionalItemAdminSpi);
                } else if (functionalItem instanceof HueColorPreset) {
                    processor = new KNXSwitchToHueColorPresetProcessor(configuration, knxDriver, functionalItemAdminSpi);
                } else if (functionalItem instanceof PlayControl) {
                    processor = new KNXSwitchToSonosPlayControlProcessor(configuration, knxDriver, functionalItemAdminSpi);
                } else if (functionalItem instanceof PlaylistControl) {
                    processor = new KNXSwitchToSonosPlaylistControlProcessor(configuration, knxDriver, functionalItemAdminSpi);
                } else if (functionalItem instanceof GroupManagerControl) {
                    processor = new KNXSwitchToSonosGroupManagerProcessor(configuration, knxDriver, functionalItemAdminSpi);
                }
            } else if (datapointType == DatapointType.DPT_COLOUR_RGB) {
                // For an RGB datapoint, any Actuator gets the colour processor, whatever its
                // current value holds; that processor checks for a Color itself when a value
                // arrives.
                if (functionalItem instanceof Actuator) {
                    processor = new KNXRgbToFiActuatorProcessor(configuration, knxDriver, functionalItemAdminSpi);
                }
            } else if (datapointType == DatapointType.DPT_SCALING) {
                if (functionalItem instanceof HueColorPreset) {
                    processor = new KNXScaleToHueColorPresetProcessor(configuration, knxDriver, functionalItemAdminSpi);
                } else if (functionalItem instanceof PlayControl) {
                    processor = new KNXScaleToSonosPlayControlProcessor(configuration, knxDriver, functionalItemAdminSpi);
                } else if (functionalItem instanceof Sensor) {
                    processor = new KNXSensorToFiSensorProcessor(configuration, knxDriver, functionalItemAdminSpi);
                }
            } else if (configuration.getKnxDatapoint().getDpt().getMajor() == 24) {
                if (functionalItem instanceof PlayControl) {
                    processor = new KNXTextToSonosPlayControlProcessor(configuration, knxDriver, functionalItemAdminSpi);
                } else if (functionalItem instanceof GroupManagerControl) {
                    processor = new KNXTextToSonosGroupManagerProcessor(configuration, knxDriver, functionalItemAdminSpi);
                }
            } else if (datapointType == DatapointType.DPT_9 ||
                        datapointType == DatapointType.DPT_VALUE_TEMP ||
                        datapointType == DatapointType.DPT_VALUE_WSP ||
                        datapointType == DatapointType.DPT_VALUE_PRES ||
                        datapointType == DatapointType.DPT_VALUE_HUMIDITY ||
                        datapointType == DatapointType.DPT_VALUE_AIR_QUALITY ||
                        datapointType == DatapointType.DPT_RAIN_AMOUNT) {
                // These types get the sensor processor without checking the functional item's
                // type.
                processor = new KNXSensorToFiSensorProcessor(configuration, knxDriver, functionalItemAdminSpi);
            }
            // Every configuration ends up with a processor, and the fallback GenericProcessor is
            // cached in the same way as the specific ones.
            processor = processor != null ? processor : new GenericProcessor(configuration, knxDriver, functionalItemAdminSpi);
            processorMap.put(configuration, processor);
        }
        return processor;
    }
    
    public static void cleanProcessor(KNXBridgeConfiguration configuration) {
        // A null configuration is ignored, and removing a configuration that has no entry does
        // nothing.
        if (configuration != null) {
            processorMap.remove(configuration);
        }
    }
}
