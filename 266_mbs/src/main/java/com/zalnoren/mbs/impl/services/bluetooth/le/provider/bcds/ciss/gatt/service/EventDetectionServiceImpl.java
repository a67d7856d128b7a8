/*
 * Builds the event detection service wrapper by looking up the raw characteristics with UUIDs 7701
 * and 7702 on the given platform service. Each one is wrapped in a typed implementation that also
 * receives this service and the provider. The typed getters fetch entries by array index, so the
 * order in the constructor decides which getter returns which wrapper.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.ciss.gatt.service;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.ciss.GattProviderServiceImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic.EventDetectionConfigurationCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic.EventDetectionNotificationCharacteristicImpl;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic.EventDetectionConfigurationCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic.EventDetectionNotificationCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.service.EventDetectionService;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattService;

public class EventDetectionServiceImpl extends BaseService implements EventDetectionService {

    public EventDetectionServiceImpl(GattService service, GattProviderServiceImpl provider) {
        super(service, "Event Detection Service");
        // Both wrappers get this before chars is assigned. Index 0 must stay the configuration
        // wrapper and index 1 the notification wrapper, or the casts in the getters return the
        // wrong object or fail.
        chars = new GattCharacteristic[] { 
                new EventDetectionConfigurationCharacteristicImpl(service.getCharacteristic("7701"), this, provider),
                new EventDetectionNotificationCharacteristicImpl(service.getCharacteristic("7702"), this, provider)
        };
    }

    /**
     * @See {@link EventDetectionService#getEventDetectionConfigurationCharacteristic()}
     */
    @Override
    public EventDetectionConfigurationCharacteristic getEventDetectionConfigurationCharacteristic() {
        return (EventDetectionConfigurationCharacteristic)chars[0];
    }

    /**
     * @See {@link EventDetectionService#getEventDetectionNotificationCharacteristic()}
     */
    @Override
    public EventDetectionNotificationCharacteristic getEventDetectionNotificationCharacteristic() {
        return (EventDetectionNotificationCharacteristic)chars[1];
    }

}
