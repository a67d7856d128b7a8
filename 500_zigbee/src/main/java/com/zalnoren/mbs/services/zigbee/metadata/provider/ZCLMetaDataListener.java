package com.zalnoren.mbs.services.zigbee.metadata.provider;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Listener for the {@link ZCLMetaDataService}
 */
@ConsumerType
public interface ZCLMetaDataListener
{
    /**
     * Notifies the listener about a change on the ZigBee cluster
     * registration status.
     *
     * @param event the details for the event that has been occured.
     * @see ZCLMetaDataEvent
     */
    public void handleEvent(ZCLMetaDataEvent event);
}
