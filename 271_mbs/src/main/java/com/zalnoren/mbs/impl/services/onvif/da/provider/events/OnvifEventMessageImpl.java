/*
 * Holds one event notification as plain values for the Notification interface: topic, timestamp,
 * optional property operation, and the source, key and data item maps. The constructor stores the
 * maps by reference and each getter returns that same reference, so later changes by the maps'
 * owner show through.
 */
package com.zalnoren.mbs.impl.services.onvif.da.provider.events;

import com.zalnoren.mbs.services.onvif.da.items.events.Notification;
import com.zalnoren.mbs.services.onvif.da.items.events.PropertyOperation;

import java.util.Map;

public class OnvifEventMessageImpl implements Notification {

    private String topic;

    /**
     * Null when the source event had no timestamp property.
     */
    private Long timestamp;

    /**
     * Null for events without a property operation, as built by EventsUtil.convertMessageToBean.
     */
    private PropertyOperation propertyOperation;

    private Map<String, String> source;

    private Map<String, String> key;

    private Map<String, String> data;

    public OnvifEventMessageImpl (String topic, Long timestamp, PropertyOperation propertyOperation, Map<String, String> source, Map<String, String> key, Map<String, String> data) {
        this.topic = topic;
        this.timestamp = timestamp;
        this.propertyOperation = propertyOperation;
        this.source = source;
        this.key = key;
        this.data = data;
    }

    @Override
    public Map<String, String> getSource() {
        return source;
    }

    @Override
    public Map<String, String> getKey() {
        return key;
    }

    @Override
    public Map<String, String> getData() {
        return data;
    }

    @Override
    public Long getTimestamp() {
        return this.timestamp;
    }

    @Override
    public PropertyOperation getPropertyOperation() {
        return this.propertyOperation;
    }

    @Override
    public String getTopic() {
        return topic;
    }
}
