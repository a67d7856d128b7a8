package com.zalnoren.mbs.impl.services.philipshue.events;

import com.zalnoren.mbs.services.philipshue.PhilipsHueDevice;
import com.zalnoren.mbs.services.philipshue.PhilipsHueGroup;

import java.util.Set;

/**
 * Defines the set of methods for sending events.
 */
public interface EventManager {

    /**
     * Sends the <code>com/zalnoren/mbs/services/philipshue/devices/added</code> event with
     * properties: <br>
     * <code>deviceType</code><br>
     * <code>devicesIds</code><br>
     * <code>bridgeMacAddress</code>
     * 
     * 
     * @param device The {@link PhilipsHueDevice} that was added.
     * @param bridgeMacAddress The Bridge MAC Address of the added {@link PhilipsHueDevice}
     */
    void postAddedDeviceEvent(PhilipsHueDevice device, String bridgeMacAddress);

    /**
     * Sends the <code>com/zalnoren/mbs/services/philipshue/devices/added</code> event with properties:<br>
     * <code>deviceType</code><br>
     * <code>devicesIds</code><br>
     * <code>bridgeMacAddress</code>
     * 
     * @param deviceType The {@link PhilipsHueDevice#getType() PhilipsHueDevice Type} of the added devices.
     * @param bridgeMacAddress The Bridge MAc Address of the added devices
     * @param devices The added {@link PhilipsHueDevice} objects
     */
    void postAddedDevicesEvent(PhilipsHueDevice.Type deviceType, String bridgeMacAddress, Set<PhilipsHueDevice> devices);

    /**
     * Sends the <code>com/zalnoren/mbs/services/philipshue/devices/removed</code> event with properties: <br>
     * <code>deviceType</code><br>
     * <code>devicesIds</code><br>
     * <code>bridgeMacAddress</code>
     * 
     * @param device The {@link PhilipsHueDevice} that was removed.
     * @param bridgeMacAddress The Bridge MAC Address of the removed {@link PhilipsHueDevice}
     */
    void postRemovedDeviceEvent(PhilipsHueDevice device, String bridgeMacAddress);

    /**
     * Sends the <code>com/zalnoren/mbs/services/philipshue/devices/removed</code> event with properties:<br>
     * <code>deviceType</code><br>
     * <code>devicesIds</code><br>
     * <code>bridgeMacAddress</code>
     * 
     * @param deviceType The {@link PhilipsHueDevice#getType() PhilipsHueDevice Type} of the removed devices.
     * @param bridgeMacAddress The Bridge MAc Address of the removed devices
     * @param devices The removed {@link PhilipsHueDevice} objects
     */
    void postRemovedDevicesEvent(PhilipsHueDevice.Type deviceType, String bridgeMacAddress, Set<PhilipsHueDevice> devices);

    /**
     * Sends the <code>com/zalnoren/mbs/services/philipshue/device/property/changed</code> event with properties:
     * <ul>
     * <li><code>deviceType</code>
     * <li><code>deviceId</code>
     * <li><code>bridgeMacAddress</code>
     * <li><code>devicePropertyName</code>
     * <li><code>devicePropertyValue</code>
     * </ul>
     * 
     * @param device The {@link PhilipsHueDevice} which property was changed.
     * @param bridgeMacAddress The Bridge MAC Address of the changed {@link PhilipsHueDevice device's} bridge
     * @param propertyName The property that was changed
     * @param propertyValue The new property value
     */
    void postDevicePropertyChangedEvent(PhilipsHueDevice device, String bridgeMacAddress, String propertyName, Object propertyValue);

    /**
     * Sends the <code>com/zalnoren/mbs/services/philipshue/group/added</code> event with properties:<br>
     * <code>groupId</code><br>
     * <code>bridgeMacAddress</code>
     * 
     * @param bridgeMacAddress The Bridge MAc Address of the added {@link PhilipsHueGroup}
     * @param group The {@link PhilipsHueGroup} that was added.
     */
    void postAddedGroupEvent(String bridgeMacAddress, PhilipsHueGroup group);

    /**
     * Sends the <code>com/zalnoren/mbs/services/philipshue/group/removed</code> event with properties: <br>
     * <code>groupId</code><br>
     * <code>bridgeMacAddress</code>
     * 
     * @param bridgeMacAddress The Bridge MAC Address of the removed {@link PhilipsHueGroup}
     * @param group The {@link PhilipsHueGroup} that was removed.
     */
    void postRemovedGroupEvent(String bridgeMacAddress, PhilipsHueGroup group);

    /**
     * Sends the <code>com/zalnoren/mbs/services/philipshue/group/property/changed</code> event with properties:
     * <ul>
     * <code>groupId</code><br>
     * <code>bridgeMacAddress</code>
     * <code>groupPropertyName</code>
     * <code>groupPropertyValue</code>
     * </ul>
     * 
     * @param bridgeMacAddress The Bridge MAC Address of the changed {@link PhilipsHueGroup group's} bridge
     * @param group The {@link PhilipsHueGroup} which property was changed.
     * @param propertyName The property that was changed
     * @param propertyValue The new property value
     */
    void postGroupPropertyChangedEvent(String bridgeMacAddress, PhilipsHueGroup group, String propertyName, Object propertyValue);
}
