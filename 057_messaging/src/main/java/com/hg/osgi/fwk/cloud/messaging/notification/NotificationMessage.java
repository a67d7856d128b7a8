package com.hg.osgi.fwk.cloud.messaging.notification;

import com.hg.osgi.fwk.cloud.messaging.CloudMessage;

/**
 * A CloudMessage whose payload is a notification payload.
 */
public class NotificationMessage extends CloudMessage {

    /**
     * Constructor
     * @param type Message type (see HeaderValues for standard types)
     * @param topic Message topic
     * @param payload Message content for notification
     * @param payloadVersion Version of the payload format
     */
    public NotificationMessage(String type, String topic, Object payload, String payloadVersion) {
        super(type, topic, payload, payloadVersion);
    }
}
