/*
 * Builds the functional item objects for a device's ONVIF event service: one detector item per
 * configured topic that passes validation, plus one event-service item that receives the map of
 * accepted detector topics. Configuration is read once at activation. Each creation call parses
 * the configured "<alias>topic" strings and checks each topic against the topics the device's
 * pull-point subscription advertises or, failing that, a fixed table of monitoring topics. It
 * keeps only topics whose payload is a single boolean. The last device id handled is kept only to
 * prefix log lines.
 */
package com.zalnoren.mbs.impl.services.onvif.da.provider.events;

import com.zalnoren.mbs.services.da.items.Detector;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.metatype.annotations.Configurable;
import com.zalnoren.mbs.services.onvif.ConnectionService;
import com.zalnoren.mbs.services.onvif.OnvifDevice;
import com.zalnoren.mbs.services.onvif.OnvifException;
import com.zalnoren.mbs.services.onvif.OnvifService;
import com.zalnoren.mbs.services.onvif.PullPointSubscriptionService;
import com.zalnoren.mbs.services.onvif.da.hdm.adapter.api.OnvifDcSpi;
import com.zalnoren.mbs.services.onvif.da.hdm.adapter.api.OnvifDeviceClassProvider;
import com.zalnoren.mbs.services.onvif.da.items.events.EventService;
import com.zalnoren.mbs.services.onvif.data.ItemDescription;
import com.zalnoren.mbs.services.onvif.data.MessageDescription;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = OnvifDeviceClassProvider.class, configurationPid = "mbs.onvif.da.provider.events", property = {"service.pid=mbs.onvif.da.items.provider.events"})
public class EventsItemsProvider implements OnvifDeviceClassProvider {

    // Same string as the component's service.pid property, also used as the logger name.
    static final String LOG_PID = "mbs.onvif.da.items.provider.events";

    /**
     * Logger instance
     */
    static final Logger LOG = LoggerFactory.getLogger(LOG_PID);

    private static final String TOPIC_IS_NOT_DETECTOR_WARN = "The topic {} does not meet the Detector interface requirement. ";

    // Service id this provider answers to; createDeviceClassObjects compares the incoming
    // service's id with it and builds nothing for any other id.
    static final String EVENT_SERVICE = "EventsService";

    // Filled in the constructor and returned as this same set, not a copy, by
    // getSupportedOnvifServices, so callers share this instance.
    final Set<String> services = new HashSet<>();

    final Set<Class<? extends FunctionalItem>> items = new HashSet<>();

    // Set at activation and handed to every DetectorFI and EventServiceFI created afterwards.
    private BundleContext bc;

    // Stays null when activation could not build the configuration; then no detector items are
    // created.
    private EventsDAConfiguration eventsDAConfiguration;

    // Overwritten at the start of each createDeviceClassObjects call and read only by
    // getLogHeader, so log lines carry the id of the most recent device handled.
    private String deviceId = "";

    public EventsItemsProvider() {
        services.add(EVENT_SERVICE);
        items.add(EventService.class);
        items.add(Detector.class);
    }

    @Activate
    protected void activate(ComponentContext ctxt, Map<String, Object> config) {
        bc = ctxt.getBundleContext();
        try {
            // A failure here is logged and not rethrown, so the component still activates, with a
            // null configuration.
            this.eventsDAConfiguration = Configurable.createConfigurable(EventsDAConfiguration.class, config);
        } catch (Exception e) {
            LOG.warn("Unable to get detector event notification topics from the ONVIF Events DA Configuration. Reason: {}", e.getMessage());
        }
    }

    @Override
    public OnvifDcSpi[] createDeviceClassObjects(OnvifDevice onvifDevice, OnvifService onvifService, Class<? extends FunctionalItem> dcClass) {
        deviceId = onvifDevice.getID();
        List<OnvifDcSpi> dcos = new LinkedList<>();
        if(onvifService.getId().equals(EVENT_SERVICE)) {
            try {
                ConnectionService connectionService = onvifDevice.getService(ConnectionService.class);
                // An offline device, or one without a connection service, yields null rather than
                // an empty array, so callers must handle both.
                if (connectionService == null || !connectionService.isOnline()) {
                    LOG.warn(getLogHeader() + "No Event Items because the device is not online.");
                    return null;
                }

                // Starts empty so the event-service item below still gets a non-null map when no
                // configuration is set or no topic passes.
                Map<String, String> detectorTopicsSupported = new HashMap<>();
                if (eventsDAConfiguration != null) {
                    // Copying into a HashSet drops duplicate configured entries; the result maps
                    // each alias to its topic.
                    detectorTopicsSupported = validateDetectorTopics(onvifDevice, new HashSet<>(eventsDAConfiguration.detectorTopics()));
                    for (Map.Entry<String, String> aliasTopic : detectorTopicsSupported.entrySet()) {
                        LOG.info(getLogHeader() + "Will register Detector FI for notification topic: {}", aliasTopic.getValue());
                        DetectorFI detectorFI = new DetectorFI(onvifDevice, bc, aliasTopic.getKey(), aliasTopic.getValue());
                        dcos.add(detectorFI);
                    }
                } else {
                    LOG.warn(getLogHeader() + "Cannot register Detector FIs for the topics specified by the ONVIF Events DA Configuration. Possible reason: The configuration is not set.");
                }

                // Added whether or not any detector was created.
                EventServiceFI eventServiceFI = new EventServiceFI(onvifDevice, bc, detectorTopicsSupported);
                dcos.add(eventServiceFI);
            } catch (Exception e) {
                LOG.error(getLogHeader() + "Events items provider error:", e);
            }
        } else {
            LOG.error(getLogHeader() + "Events items provider error:", (Throwable) null);
        }
        LOG.debug(getLogHeader() + "Created FI (DC) SPIs for {} / {} : {}.", onvifService, dcClass, dcos);
        // For a service id other than EVENT_SERVICE this is an empty array.
        return dcos.toArray(new OnvifDcSpi[0]);
    }

    // Resolves each alias/topic pair in two stages: topics advertised in the device's event
    // properties must pass isTopicMeetTheRequirement, and only topics the device does not
    // advertise fall back to EventsUtil.monitoringEvents, where the mapped class must be Boolean.
    // Topics found in neither are logged and dropped. Expects the device to provide a
    // PullPointSubscriptionService; an OnvifException from reading event properties propagates to
    // the caller.
    private Map<String, String> validateDetectorTopics(OnvifDevice onvifDevice, Set<String> detectorTopics) throws OnvifException {
        Map<String, String> detectorTopicsSplit = splitTopicAlias(detectorTopics);
        Map<String, String> detectorTopicsValidated = new HashMap<>();
        PullPointSubscriptionService pullPoint = onvifDevice.getService(PullPointSubscriptionService.class);
        Map<String, MessageDescription> topicSet = pullPoint.getEventProperties().getTopicSet();
        for (Map.Entry<String, String> aliasTopic : detectorTopicsSplit.entrySet()) {
            String alias = aliasTopic.getKey();
            String topic = aliasTopic.getValue();
            if (topicSet.containsKey(topic)) {
                MessageDescription messageDescription = topicSet.get(topic);
                if (isTopicMeetTheRequirement(onvifDevice, topic, messageDescription)) {
                    detectorTopicsValidated.put(alias, topic);
                }
                // A device-advertised topic that fails the check is not retried against the
                // monitoring table.
                continue;
            }
            // Example: "tns1:Device/HardwareFailure/FanFailure" maps to Boolean and is accepted,
            // while "tns1:Monitoring/BatteryCapacity" maps to Float and is rejected with a
            // warning.
            if (EventsUtil.monitoringEvents.containsKey(topic)) {
                if (EventsUtil.monitoringEvents.get(topic).equals(Boolean.class)) {
                    detectorTopicsValidated.put(alias, topic);
                } else {
                    LOG.warn(
                            getLogHeader() +
                            TOPIC_IS_NOT_DETECTOR_WARN +
                            "Reason: Data type is not boolean: {}",
                            topic, EventsUtil.monitoringEvents.get(topic));
                }

                continue;
            }
            LOG.warn(
                    getLogHeader() +
                    TOPIC_IS_NOT_DETECTOR_WARN +
                    "Reason: Not supported by device.",
                    topic);
        }
        return detectorTopicsValidated;
    }

    // Malformed entries are logged and skipped so the rest still parse; when two entries share an
    // alias, the one met later in HashSet iteration order replaces the earlier.
    private Map<String, String> splitTopicAlias(Set<String> detectorTopics) {
        Map<String, String> topicAliasMap = new HashMap<>();
        for (String topicWithAlias : detectorTopics) {
            try {
                extractAlias(topicWithAlias, topicAliasMap);
            } catch (IllegalArgumentException e) {
                LOG.warn(getLogHeader() + "Unable to extract alias from topic {}. Reason: {}", topicWithAlias, e.getMessage());
            }
        }
        return topicAliasMap;
    }

    // Parses a "<alias>topic" entry into topicMap, throwing IllegalArgumentException for null or
    // empty input, no leading '<', no '>', an empty alias or an empty topic. The first '>' ends
    // the alias. Example: "<fan>tns1:Device/HardwareFailure/FanFailure" gives alias "fan" and
    // topic "tns1:Device/HardwareFailure/FanFailure"; "<>x" fails on the empty alias and "<fan>"
    // on the empty topic.
    void extractAlias(String topicWithAlias, Map<String, String> topicMap) {
        if (topicWithAlias == null || topicWithAlias.isEmpty()) throw new IllegalArgumentException("Null or empty topic declaration provided.");
        if (!topicWithAlias.startsWith("<")) {
            throw new IllegalArgumentException("Missing start tag for topic alias: <");
        }
        int endIndex = topicWithAlias.indexOf('>');
        if (endIndex == -1) {
            throw new IllegalArgumentException("Missing closing tag for topic alias: >");
        }

        String alias = topicWithAlias.substring(1, endIndex);
        if (alias.isEmpty()) throw new IllegalArgumentException("Alias cannot be empty.");

        String topic = topicWithAlias.substring(endIndex + 1);
        if (!topic.isEmpty()) {
            topicMap.put(alias, topic);
        } else {
            throw new IllegalArgumentException("Topic should not be empty.");
        }
    }

    // Accepts a topic only when its message description has a data part with no element items and
    // exactly one simple item whose type string contains "boolean", such as "xs:boolean"; every
    // other shape logs its reason and returns false.
    private boolean isTopicMeetTheRequirement(OnvifDevice onvifDevice, String topic, MessageDescription messageDescription) {
        if (messageDescription.getData() != null) {
            if (messageDescription.getData().getElementItemDescriptions() != null && !messageDescription.getData().getElementItemDescriptions().isEmpty()) {
                LOG.warn(
                        getLogHeader() +
                        TOPIC_IS_NOT_DETECTOR_WARN +
                        "Reason: Data element has Element items.",
                        topic);
            } else if (messageDescription.getData().getSimpleItemDescriptions() != null && !messageDescription.getData().getSimpleItemDescriptions().isEmpty()) {
                if (messageDescription.getData().getSimpleItemDescriptions().size() == 1) {
                    // With exactly one simple item, the first entry is that item, so map order
                    // does not matter here.
                    String dataType = messageDescription.getData().getSimpleItemDescriptions().entrySet().iterator().next().getValue().getType();
                    if (dataType.contains("boolean")) {
                        return true;
                    } else {
                        LOG.warn(
                                getLogHeader() +
                                TOPIC_IS_NOT_DETECTOR_WARN +
                                "Reason: Data type is not boolean: {}.",
                                topic, dataType);
                    }
                } else {
                    LOG.warn(
                            getLogHeader() +
                            TOPIC_IS_NOT_DETECTOR_WARN +
                            "Reason: There is more than one Simple items.",
                            topic);
                }
            } else {
                LOG.warn(
                        getLogHeader() +
                        TOPIC_IS_NOT_DETECTOR_WARN +
                        "Reason: There is no Simple items.",
                        topic);
            }
        } else {
            LOG.warn(
                    getLogHeader() +
                    TOPIC_IS_NOT_DETECTOR_WARN +
                    "Reason: No data element.",
                    topic);
        }
        return false;
    }

    @Override
    public String getProviderId() {
        return "events";
    }

    @Override
    public Set<String> getSupportedOnvifServices() {
        return services;
    }

    @Override
    public Set<Class<? extends FunctionalItem>> getSupportedDeviceClasses() {
        return items;
    }

    // The provider keeps no references to the items it created, so there is nothing to release.
    @Deactivate
    void deactivate() {

    }

    private String getLogHeader() {
        // Example: with deviceId "cam1" this gives "[ONVIF][EventsItemsProvider][cam1] "; before
        // any device is handled it gives "[ONVIF][EventsItemsProvider]" with no trailing space.
        return "[ONVIF][EventsItemsProvider]" + (deviceId.isEmpty() ? "" : '[' + deviceId + "] ");
    }
}
