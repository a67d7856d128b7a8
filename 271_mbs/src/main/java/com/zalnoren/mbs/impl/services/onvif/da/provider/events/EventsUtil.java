/*
 * Helpers shared by the events provider: a fixed table from monitoring and device topic strings to
 * the Java type of their value, and conversions from OSGi Event objects. The table decides which
 * topics not advertised by a device can still back a detector. convertMessageToBean turns an
 * event's properties into an OnvifEventMessageImpl, and isWSBase tells whether an event carries a
 * subscription reference.
 */
package com.zalnoren.mbs.impl.services.onvif.da.provider.events;

import com.zalnoren.mbs.services.onvif.EventConstants;
import com.zalnoren.mbs.services.onvif.da.items.events.Notification;
import com.zalnoren.mbs.services.onvif.da.items.events.PropertyOperation;

import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class EventsUtil {

    /**
     * Mutable static map read directly by EventsItemsProvider.validateDetectorTopics; only topics
     * mapped to Boolean.class qualify as detectors, while Float and Instant entries are rejected.
     */
    static Map<String, Object> monitoringEvents = new HashMap<>();

    static {
        monitoringEvents.put("tns1:Monitoring/ProcessorUsage", Float.class);
        monitoringEvents.put("tns1:Monitoring/UploadStatus", Float.class);
        monitoringEvents.put("tns1:Monitoring/OperatingTime/DefinedLimitReached", Boolean.class);
        monitoringEvents.put("tns1:Monitoring/OperatingTime/MeanTimeBetweenFailuresDefaultLimitReached", Boolean.class);
        monitoringEvents.put("tns1:Monitoring/OperatingTime/MeanTimeBetweenFailuresOperationLimitReached", Boolean.class);
        monitoringEvents.put("tns1:Monitoring/OperatingTime/LastReset", Instant.class);
        monitoringEvents.put("tns1:Monitoring/OperatingTime/LastReboot", Instant.class);
        monitoringEvents.put("tns1:Monitoring/OperatingTime/LastClockSynchronization", Instant.class);
        monitoringEvents.put("tns1:Monitoring/Maintenance/Last", Instant.class);
        monitoringEvents.put("tns1:Monitoring/Maintenance/NextScheduled", Instant.class);
        monitoringEvents.put("tns1:Monitoring/Backup/Last", Instant.class);
        monitoringEvents.put("tns1:Monitoring/AreaOfOperation/OutsideCertifiedArea", Boolean.class);
        monitoringEvents.put("tns1:Monitoring/AreaOfOperation/OutsideConfiguredArea", Boolean.class);
        monitoringEvents.put("tns1:Monitoring/EnvironmentalConditions/RelativeHumidity", Float.class);
        monitoringEvents.put("tns1:Monitoring/EnvironmentalConditions/Temperature", Float.class);
        monitoringEvents.put("tns1:Monitoring/BatteryCapacity", Float.class);
        monitoringEvents.put("tns1:Device/OperationMode/ShutdownInitiated", Boolean.class);
        monitoringEvents.put("tns1:Device/OperationMode/UploadInitiated", Boolean.class);
        monitoringEvents.put("tns1:Monitoring/Washer/LiquidLow", Boolean.class);
        monitoringEvents.put("tns1:Device/HardwareFailure/FanFailure", Boolean.class);
        monitoringEvents.put("tns1:Device/HardwareFailure/PowerSupplyFailure", Boolean.class);
        monitoringEvents.put("tns1:Device/HardwareFailure/StorageFailure", Boolean.class);
        monitoringEvents.put("tns1:Device/HardwareFailure/TemperatureCritical", Boolean.class);
    }

    private EventsUtil() { }

    /**
     * Reads the operation, notificationTopic, timestamp and item-map properties with unchecked
     * casts, so a property of another type fails with ClassCastException. Source and key maps are
     * passed on by reference.
     */
    static Notification convertMessageToBean(org.osgi.service.event.Event event) {
        EventConstants.PropertyOperation propertyState = (EventConstants.PropertyOperation) event.getProperty("operation");
        String topic = (String) event.getProperty("notificationTopic");
        Long utcTime = ((Long) event.getProperty("timestamp"));

        Map<String, String> sourceSimpleItems = (Map<String, String>) event.getProperty("sourceSimpleItems");
        Map<String, String> keySimpleItems = (Map<String, String>) event.getProperty("keySimpleItems");

        // Simple items are copied first and element items second, so an element item named like a
        // simple item overwrites its value but keeps its position; both data properties must be
        // present, since putAll of a null map throws NullPointerException.
        Map<String, String> dataItems = new LinkedHashMap<>();
        dataItems.putAll((Map<String, String>) event.getProperty("dataSimpleItems"));
        dataItems.putAll((Map<String, String>) event.getProperty("dataElementItems"));

        // The operation constant must have a PropertyOperation value of the same name, or valueOf
        // throws IllegalArgumentException. A non-property event carries no operation.
        return new OnvifEventMessageImpl(topic, utcTime, propertyState == null ? null : PropertyOperation.valueOf(propertyState.getValue()), sourceSimpleItems, keySimpleItems, dataItems);
    }

    /**
     * False for a null event; otherwise true only when the subscriptionReference property is set.
     */
    static boolean isWSBase(org.osgi.service.event.Event event) {
        if (event == null) {
            return false;
        }
        return event.getProperty("subscriptionReference") != null;
    }

}
