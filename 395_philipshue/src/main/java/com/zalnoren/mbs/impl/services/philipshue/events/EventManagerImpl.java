/*
 * Turns device and group changes on a Hue bridge into OSGi events and hands them to the EventAdmin
 * given at construction. Each post method builds a property map keyed by the names listed on the
 * interface, wraps it in an Event under a fixed topic and calls postEvent, which queues the event
 * for asynchronous delivery so the caller does not wait for handlers. The single-device methods
 * wrap the device in a one-element set and delegate to their set-based counterparts, so both paths
 * publish the same topic and property shape. Beyond the EventAdmin reference no state is kept
 * between calls.
 */
package com.zalnoren.mbs.impl.services.philipshue.events;

import com.zalnoren.mbs.services.philipshue.PhilipsHueDevice;
import com.zalnoren.mbs.services.philipshue.PhilipsHueGroup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Implementation of the {@link EventManager}
 */
public class EventManagerImpl implements EventManager {

    /**
     * Set once in the constructor and used by every post method to publish.
     */
    private EventAdmin eventAdmin;

    public EventManagerImpl(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    @Override
    public void postAddedDeviceEvent(PhilipsHueDevice device, String bridgeMacAddress) {
        // The device type is read from the device itself, so the published deviceType matches it;
        // for example, a light with id "3" yields devicesIds {"3"}.
        Set<PhilipsHueDevice> devicesSet = new HashSet<PhilipsHueDevice>();
        devicesSet.add(device);
        postAddedDevicesEvent(device.getType(), bridgeMacAddress, devicesSet);
    }

    @Override
    public void postAddedDevicesEvent(PhilipsHueDevice.Type deviceType, String bridgeMacAddress, Set<PhilipsHueDevice> devices) {
        // Devices are reduced to their id strings so the event carries plain values rather than
        // device objects; a null set gives an empty devicesIds.
        Set<String> devicesIds = getDevicesIds(devices);

        Map<String, Object> eventProps = new HashMap<String, Object>();
        eventProps.put("deviceType", deviceType);
        eventProps.put("devicesIds", devicesIds);
        eventProps.put("bridgeMacAddress", bridgeMacAddress);
        // The topic is the same one the single-device variant reaches, so subscribers see both
        // cases identically, differing only in the size of devicesIds.
        Event event = new Event("com/zalnoren/mbs/services/philipshue/devices/added", eventProps);

        eventAdmin.postEvent(event);
    }

    @Override
    public void postRemovedDeviceEvent(PhilipsHueDevice device, String bridgeMacAddress) {
        Set<PhilipsHueDevice> devicesSet = new HashSet<PhilipsHueDevice>();
        devicesSet.add(device);
        // Same wrapping as the added case, leading to the removed topic.
        postRemovedDevicesEvent(device.getType(), bridgeMacAddress, devicesSet);
    }

    @Override
    public void postRemovedDevicesEvent(PhilipsHueDevice.Type deviceType, String bridgeMacAddress, Set<PhilipsHueDevice> devices) {
        Set<String> devicesIds = getDevicesIds(devices);

        Map<String, Object> eventProps = new HashMap<String, Object>();
        eventProps.put("deviceType", deviceType);
        eventProps.put("devicesIds", devicesIds);
        eventProps.put("bridgeMacAddress", bridgeMacAddress);
        Event event = new Event("com/zalnoren/mbs/services/philipshue/devices/removed", eventProps);

        eventAdmin.postEvent(event);
    }

    @Override
    public void postDevicePropertyChangedEvent(PhilipsHueDevice device, String bridgeMacAddress, String propertyName, Object propertyValue) {
        Map<String, Object> eventProps = new HashMap<String, Object>();
        eventProps.put("deviceType", device.getType());
        // Unlike the set-based events, this one carries a single deviceId rather than devicesIds,
        // so handlers must read a different key.
        eventProps.put("deviceId", device.getId());
        eventProps.put("bridgeMacAddress", bridgeMacAddress);
        eventProps.put("devicePropertyName", propertyName);
        // The value is stored as given; its type depends on which property was named.
        eventProps.put("devicePropertyValue", propertyValue);
        Event newEvent = new Event("com/zalnoren/mbs/services/philipshue/device/property/changed", eventProps);

        eventAdmin.postEvent(newEvent);
    }

    @Override
    public void postAddedGroupEvent(String bridgeMacAddress, PhilipsHueGroup group) {
        Map<String, Object> eventProps = new HashMap<String, Object>();
        // Group events carry no type entry; groupId and the bridge MAC together identify the
        // group.
        eventProps.put("groupId", group.getId());
        eventProps.put("bridgeMacAddress", bridgeMacAddress);
        Event event = new Event("com/zalnoren/mbs/services/philipshue/group/added", eventProps);

        eventAdmin.postEvent(event);
    }

    @Override
    public void postRemovedGroupEvent(String bridgeMacAddress, PhilipsHueGroup group) {
        Map<String, Object> eventProps = new HashMap<String, Object>();
        eventProps.put("groupId", group.getId());
        eventProps.put("bridgeMacAddress", bridgeMacAddress);
        Event event = new Event("com/zalnoren/mbs/services/philipshue/group/removed", eventProps);

        eventAdmin.postEvent(event);
    }

    @Override
    public void postGroupPropertyChangedEvent(String bridgeMacAddress, PhilipsHueGroup group, String propertyName, Object propertyValue) {
        Map<String, Object> eventProps = new HashMap<String, Object>();
        eventProps.put("groupId", group.getId());
        eventProps.put("bridgeMacAddress", bridgeMacAddress);
        // Property name and value use group-prefixed keys, keeping them distinct from the device
        // property keys.
        eventProps.put("groupPropertyName", propertyName);
        eventProps.put("groupPropertyValue", propertyValue);
        Event newEvent = new Event("com/zalnoren/mbs/services/philipshue/group/property/changed", eventProps);

        eventAdmin.postEvent(newEvent);
    }

    /**
     * Ids are collected into a HashSet, so devices sharing an id appear once and iteration order
     * is not kept; devices with ids "1", "2", "1" give {"1", "2"}.
     */
    private Set<String> getDevicesIds(Set<PhilipsHueDevice> devices) {
        Set<String> devicesIds = new HashSet<String>();

        if (devices != null) {
            for (PhilipsHueDevice device : devices) {
                devicesIds.add(device.getId());
            }
        }

        return devicesIds;
    }

}
