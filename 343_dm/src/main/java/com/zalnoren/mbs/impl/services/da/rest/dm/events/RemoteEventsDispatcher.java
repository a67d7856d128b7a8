package com.zalnoren.mbs.impl.services.da.rest.dm.events;

import com.zalnoren.mbs.services.da.Device;
import com.zalnoren.mbs.services.da.DeviceAdmin;

import java.util.List;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

public class RemoteEventsDispatcher implements EventHandler {

    // Data members
    private final DeviceRemoteEventsDelegate deviceRemoteEventsDelegate;

    /**
     * Creates new instance of Remote Events Dispatcher, which uses given
     * EventAdmin service to post remote events, corresponding with expected
     * resource representations, on appropriate remote event topics.
     * 
     * @param eventAdmin {@link EventAdmin} instance (event posting enabled)
     */
    public RemoteEventsDispatcher(final EventAdmin eventAdmin) {
        this.deviceRemoteEventsDelegate = new DeviceRemoteEventsDelegate(eventAdmin);
    }

    @Override
    public void handleEvent(final Event event) {

        final String topic = event.getTopic();
        // The cast is unchecked. A missing 'objectClass' property makes both branches below throw
        // NullPointerException on contains().
        final List<String> objectClass = (List<String>) event.getProperty("objectClass");

        // Only property changes of objects exposing the Device class are forwarded; other
        // functional items are ignored.
        if ("com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED".equals(topic)) { // Property updated event
            if (objectClass.contains(Device.class.getName())) {
                this.deviceRemoteEventsDelegate.postDeviceUpdatedEvent(event);
            }
        } else if ("com/zalnoren/mbs/services/fim/FunctionalItemEvent/OPERATION_EXECUTED".equals(topic)) { // Operation 'create', 'reCreateDevice' or 'remove' executed event
            // Only operations executed on the DeviceAdmin are forwarded. Any operation name other
            // than the three below, or a missing one, posts nothing.
            final String operationName = (String) event.getProperty("operation.name");

            if (objectClass.contains(DeviceAdmin.class.getName())) {
                if ("create".equals(operationName)) { // Execute 'create' operation
                    this.deviceRemoteEventsDelegate.postDeviceAddedEvent(event);
                } else if ("reCreateDevice".equals(operationName)) { // Execute 'reCreateDevice' operation
                    this.deviceRemoteEventsDelegate.postDeviceReaddedEvent(event);
                } else if ("remove".equals(operationName)) { // Execute 'remove' operation
                    this.deviceRemoteEventsDelegate.postDeviceRemovedEvent(event);
                }
            }
        }
    }

}
