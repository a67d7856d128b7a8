/*
 * Routes GATT events from the OSGi event bus to the CISS items provider. Characteristic-change
 * events are decoded by characteristic UUID into notification, inertial or environmental data
 * objects, and device-state events report disconnects by address. The provider is bound through a
 * declarative services reference, filtered on the provider's service PID and cast to
 * CissItemsProvider.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.da.provider.bcds.ciss;

import com.zalnoren.mbs.services.bluetooth.le.da.hdm.adapter.api.BleDeviceClassProvider;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.type.EnvironmentalData;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.type.EventDetectionNotification;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.type.InertialData;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

@Component(service = EventHandler.class,
        property = {
                "event.topics=mbs/btle/characteristic/changed",
                "event.topics=mbs/btle/device/state/changed",
        })
public class EventHandlerImpl implements EventHandler {
    CissItemsProvider provider;

    @Override
    public void handleEvent(Event event) {
        String topic = event.getTopic();
        if ("mbs/btle/characteristic/changed".equals(topic)) {
            // Properties are cast without checks, and a characteristic UUID other than the three
            // below is ignored.
            String uuid = (String) event.getProperty("Char.UUID");
            byte[] value = (byte[]) event.getProperty("Value");
            CissItemsProvider.LOG.debug("Event received with topic: {}  charUuid: {}", event.getTopic(),
                    event.getProperty("Char.UUID"));
            if ("7702".equals(uuid)) {
                provider.eventNotificationChanged(new EventDetectionNotification(value));
            } else if ("7502".equals(uuid)) {
                provider.inertialDataChanged(new InertialData(value));
            } else if ("7504".equals(uuid)) {
                provider.envDataChanged(new EnvironmentalData(value));
            }
        } else if ("mbs/btle/device/state/changed".equals(topic)) {
            // A missing State property is treated as no disconnect.
            Integer state = (Integer) event.getProperty("State");
            // state 1 means the device has disconnected
            if (state != null && 1 == state.intValue()) {
                String address = (String) event.getProperty("Address");
                provider.disconnected(address);
            }
        }
    }

    @Reference(target = "(service.pid=mbs.bluetooth.le.da.items.provider.bcds.ciss)")
    void setCissProvider(BleDeviceClassProvider cissProvider) {
        // The cast requires the provider matching the target filter to be a CissItemsProvider; any
        // other type makes binding fail with ClassCastException.
        this.provider = (CissItemsProvider) cissProvider;
    }

    void unsetCissProvider(BleDeviceClassProvider cissProvider) {
        // Clears the reference so the unbound provider is no longer called.
        this.provider = null;
    }
}
