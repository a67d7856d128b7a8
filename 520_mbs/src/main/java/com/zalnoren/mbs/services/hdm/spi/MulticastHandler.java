package com.zalnoren.mbs.services.hdm.spi;

import java.io.IOException;
import java.util.Map;

/**
 * A protocol adapter's multicast side, registered as a service: it keeps groups of its devices and sets a
 * property or invokes an operation on all devices of a group at once.
 */
public interface MulticastHandler {

    /**
     * Replaces all groups.
     *
     * @param groups the devices of each group, by group ID
     * @return the devices the handler took into each group, by group ID
     */
    Map<String, HomeDeviceSpi[]> setGroups(Map<String, HomeDeviceSpi[]> groups);

    /**
     * @return the devices the handler took into the new group
     */
    HomeDeviceSpi[] addGroup(String groupID, HomeDeviceSpi[] devices);

    /**
     * The arrays setGroups and addGroup return, and addHomeDevice's result, can leave devices out;
     * only the devices taken are in a group.
     */
    void removeGroup(String groupID);

    /**
     * @return true if the handler took the device into the group
     */
    boolean addHomeDevice(String groupID, HomeDeviceSpi device);

    /**
     * Takes the device out of the group's set that this handler keeps.
     */
    void removeHomeDevice(String groupID, HomeDeviceSpi device);

    /**
     * @throws UnsupportedOperationException if the group can't do it by multicast
     * @throws IOException if sending fails
     */
    void setDCOProperty(String groupID, String deviceClass, String propertyName, Object value) throws IOException;

    /**
     * @throws UnsupportedOperationException if the group can't do it by multicast
     * @throws IOException if sending fails
     */
    void invokeDCOOperation(String groupID, String deviceClass, String operationName, Object[] arguments)
            throws IOException;
}
