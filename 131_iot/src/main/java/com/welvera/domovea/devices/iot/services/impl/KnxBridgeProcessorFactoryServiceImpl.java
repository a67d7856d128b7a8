/*
 * Builds and caches the bridge processor that links one KNX datapoint configuration to a property
 * of a functional item. getProcessor looks the configuration up in a map. On a miss,
 * createProcessor picks a builder from the class of the first functional item (Light, Audio or
 * WeatherStation). That builder then chooses a concrete processor from the datapoint type and the
 * item property name. Unmatched combinations yield null with a log message, and cleanProcessor
 * drops a cached entry so that the next getProcessor call rebuilds it.
 */
package com.welvera.domovea.devices.iot.services.impl;

import com.welvera.domovea.devices.functional.Audio;
import com.welvera.domovea.devices.functional.Light;
import com.welvera.domovea.devices.functional.WeatherStation;
import com.welvera.domovea.devices.iot.knxbridge.AbstractKnxProcessor;
import com.welvera.domovea.devices.iot.knxbridge.KnxAudioMuteProcessor;
import com.welvera.domovea.devices.iot.knxbridge.KnxAudioNextPreviousProcessor;
import com.welvera.domovea.devices.iot.knxbridge.KnxAudioPlayFavoriteProcessor;
import com.welvera.domovea.devices.iot.knxbridge.KnxAudioPlayProcessor;
import com.welvera.domovea.devices.iot.knxbridge.KnxAudioRelativeVolumeProcessor;
import com.welvera.domovea.devices.iot.knxbridge.KnxAudioRepeatProcessor;
import com.welvera.domovea.devices.iot.knxbridge.KnxAudioShuffleProcessor;
import com.welvera.domovea.devices.iot.knxbridge.KnxAudioVolumeProcessor;
import com.welvera.domovea.devices.iot.knxbridge.KnxGenericStateProcessor;
import com.welvera.domovea.devices.iot.knxbridge.KnxLightIntensityProcessor;
import com.welvera.domovea.devices.iot.knxbridge.KnxLightRelativeIntensityProcessor;
import com.welvera.domovea.devices.iot.knxbridge.KnxLightSwitchProcessor;
import com.welvera.knxbridge.processor.KNXBridgeConfiguration;
import com.welvera.knxbridge.processor.KNXDatapoint;
import com.welvera.knxbridge.processor.Processor;
import com.welvera.knxbridge.processor.ProcessorFactoryService;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.knx.dpt.DatapointType;
import com.zalnoren.mbs.services.knx.layerData.DataLink;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KnxBridgeProcessorFactoryServiceImpl implements ProcessorFactoryService {

    public static final String PROPERTY_NAME_NEXT_PREVIOUS = "nextPrevious";
    public static final String PROPERTY_RELATIVE_INTENSITY = "relativeIntensity";
    public static final String PROPERTY_RELATIVE_VOLUME = "relativeVolume";
    /**
     * Matches property names made of playFavorite followed by exactly one digit, captured as group
     * 1, so playFavorite3 matches and playFavorite12 does not.
     */
    public static final String PROPERTY_PLAY_FAVORITE_REGEX = "^playFavorite(\\d)$";

    public static final Pattern PROPERTY_PLAY_FAVORITE_PATTERN = Pattern.compile(PROPERTY_PLAY_FAVORITE_REGEX);

    /**
     * Cache from configuration to processor, looked up through the configuration's equals and
     * hashCode; entries stay until cleanProcessor removes them.
     */
    private Map<KNXBridgeConfiguration, Processor> mapping = new HashMap<>();
    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    public Processor getProcessor(KNXBridgeConfiguration configuration, DataLink knxDriver, FunctionalItemAdminSpi functionalItemAdminSpi,
            Set<FunctionalItem> functionalItemSet) {
        // A null result from createProcessor is stored too, but get then returns null again, so an
        // unsupported configuration is re-evaluated and logged again on every call rather than
        // remembered.
        Processor processor = mapping.get(configuration);
        if (processor == null) {
            processor = createProcessor(configuration, knxDriver, functionalItemAdminSpi, functionalItemSet);
            mapping.put(configuration, processor);
        }
        return processor;
    }

    private Processor createProcessor(KNXBridgeConfiguration configuration, DataLink knxDriver, FunctionalItemAdminSpi functionalItemAdminSpi,
            Set<FunctionalItem> functionalItemSet) {
        KNXDatapoint knxDatapoint = configuration.getKnxDatapoint();
        DatapointType type = knxDatapoint.getType();
        // Only the first element of the set decides the processor family. The set must not be
        // empty, since next() on an empty iterator throws NoSuchElementException, and with several
        // items the one chosen depends on the set's iteration order.
        FunctionalItem functionalItem = functionalItemSet.iterator().next();
        String property = configuration.getFunctionalItemProperty();
        Processor processor = null;
        // The instanceof checks run in this order, so an item implementing more than one of these
        // interfaces is handled by the first that matches.
        if (functionalItem instanceof Light) {
            processor = createProcessorForLight(configuration, type, knxDriver, functionalItemAdminSpi, property);
        } else if (functionalItem instanceof Audio) {
            processor = createProcessorForAudio(configuration, type, knxDriver, functionalItemAdminSpi, property);
        } else if (functionalItem instanceof WeatherStation) {
            processor = createProcessorForWeatherStation(configuration, type, knxDriver, functionalItemAdminSpi, property);
        }
        if (processor == null) {
            logger.info("[KnxBridge] Impossible to find a processor for datapoint type [{}], fi [{}] and property [{}]", type, functionalItem.getUID(),
                    property);
        }
        return processor;
    }

    private Processor createProcessorForLight(KNXBridgeConfiguration configuration, DatapointType type, DataLink knxDriver,
            FunctionalItemAdminSpi functionalItemAdminSpi, String property) {
        AbstractKnxProcessor processor = null;
        // Each branch needs both the datapoint type and the exact property name; for example a
        // DPT_SCALING datapoint bound to isOn matches no branch and returns null.
        if (DatapointType.DPT_SWITCH.equals(type) && "isOn".equals(property)) {
            processor = new KnxLightSwitchProcessor(configuration, knxDriver, functionalItemAdminSpi);
        } else if (DatapointType.DPT_SCALING.equals(type) && "intensity".equals(property)) {
            processor = new KnxLightIntensityProcessor(configuration, knxDriver, functionalItemAdminSpi);
        } else if (DatapointType.DPT_CONTROL_DIMMING.equals(type) && PROPERTY_RELATIVE_INTENSITY.equals(property)) {
            processor = new KnxLightRelativeIntensityProcessor(configuration, knxDriver, functionalItemAdminSpi);
        }
        if (processor == null) {
            logger.warn("[KnxBridge] Impossible to create a processor for Light [type = {}] and [property = {}]", type, property);
        }
        return processor;
    }

    private Processor createProcessorForAudio(KNXBridgeConfiguration configuration, DatapointType type, DataLink knxDriver,
            FunctionalItemAdminSpi functionalItemAdminSpi, String property) {
        Object o = null;
        // Any DPT_SWITCH datapoint goes to the on/off builder without a property check here; that
        // builder returns null for names it does not know, and the check below then logs the
        // warning.
        if (DatapointType.DPT_SWITCH.equals(type)) {
            o = createOnOffAudioProcessor(configuration, knxDriver, functionalItemAdminSpi, property);
        } else if (DatapointType.DPT_SCALING.equals(type) && "volume".equals(property)) {
            o = new KnxAudioVolumeProcessor(configuration, knxDriver, functionalItemAdminSpi);
        } else if (DatapointType.DPT_CONTROL_DIMMING.equals(type) && PROPERTY_RELATIVE_VOLUME.equals(property)) {
            o = new KnxAudioRelativeVolumeProcessor(configuration, knxDriver, functionalItemAdminSpi);
        }
        if (o == null) {
            logger.warn("[KnxBridge] Impossible to create a processor for Audio [type = {}] and [property = {}]", type, property);
        }
        return (Processor) o;
    }

    private Processor createOnOffAudioProcessor(KNXBridgeConfiguration configuration, DataLink knxDriver, FunctionalItemAdminSpi functionalItemAdminSpi,
            String property) {
        AbstractKnxProcessor processor = null;
        if ("isPlaying".equals(property)) {
            processor = new KnxAudioPlayProcessor(configuration, knxDriver, functionalItemAdminSpi);
        } else if (PROPERTY_NAME_NEXT_PREVIOUS.equals(property)) {
            processor = new KnxAudioNextPreviousProcessor(configuration, knxDriver, functionalItemAdminSpi);
        } else if ("isMute".equals(property)) {
            processor = new KnxAudioMuteProcessor(configuration, knxDriver, functionalItemAdminSpi);
        } else if ("isRepeatActive".equals(property)) {
            processor = new KnxAudioRepeatProcessor(configuration, knxDriver, functionalItemAdminSpi);
        } else if ("isShuffleActive".equals(property)) {
            processor = new KnxAudioShuffleProcessor(configuration, knxDriver, functionalItemAdminSpi);
        } else if (property != null) {
            Matcher matcher = PROPERTY_PLAY_FAVORITE_PATTERN.matcher(property);
            if (matcher.matches()) {
                // The digit in the property name is one-based and the value passed on is one less;
                // for example playFavorite3 gives favoriteValue 3 and passes 2.
                int favoriteValue = Integer.parseInt(matcher.group(1));
                processor = new KnxAudioPlayFavoriteProcessor(configuration, knxDriver, functionalItemAdminSpi, favoriteValue - 1);
            }
        }
        return processor;
    }

    private Processor createProcessorForWeatherStation(KNXBridgeConfiguration configuration, DatapointType type, DataLink knxDriver,
            FunctionalItemAdminSpi functionalItemAdminSpi, String property) {
        KnxGenericStateProcessor processor = null;
        // Weather station datapoints are not told apart by property: any DPT_SWITCH or DPT_9
        // datapoint gets the same generic state processor, and the property appears only in the
        // warning.
        if (DatapointType.DPT_SWITCH.equals(type) || DatapointType.DPT_9.equals(type)) {
            processor = new KnxGenericStateProcessor(configuration, knxDriver, functionalItemAdminSpi);
        }
        if (processor == null) {
            logger.warn("[KnxBridge] Impossible to create a processor for Weather Station [type = {}] and [property = {}]", type, property);
        }
        return (Processor) processor;
    }

    /**
     * Forgets the cached processor for this configuration so a later getProcessor call creates a
     * new one; removing a key that is not present does nothing.
     */
    public void cleanProcessor(KNXBridgeConfiguration configuration) {
        mapping.remove(configuration);
    }

}
