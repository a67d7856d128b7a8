/*
 * Tracks, for one multicast handler, which devices belong to each group ID by mapping every group
 * ID to a set of devices. The map stays null until the first addGroup call. The query methods
 * treat a null map as having no groups, while removeGroup, addDevice and removeDevice expect the
 * map, and for the latter two the group's set, to exist already. Sets drop duplicate devices, and
 * getGroupDevices returns the stored set itself, so changes made through it change this object's
 * state.
 */
package com.zalnoren.mbs.impl.services.da.hdmspi.multicast;

import com.zalnoren.mbs.impl.services.da.hdmspi.devices.HomeDeviceSpiImpl;
import com.zalnoren.mbs.services.hdm.spi.MulticastHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class MulticastHandlerData {

    private MulticastHandler handler;

    /**
     * Null until addGroup first runs; each value is the set of devices of one group, shared with
     * callers of getGroupDevices.
     */
    private HashMap<String, HashSet<HomeDeviceSpiImpl>> groupDevices;

    public MulticastHandlerData(MulticastHandler handler) {
        this.handler = handler;
        this.groupDevices = null;
    }

    public MulticastHandler getMulticastHandler() {
        return this.handler;
    }

    /**
     * Expects addGroup to have run at least once, since the map is only created there.
     */
    public void removeGroup(String groupID) {
        this.groupDevices.remove(groupID);
    }

    public void addGroup(String groupID, ArrayList<HomeDeviceSpiImpl> deviceSpiImpls) {
        if (this.groupDevices == null) {
            // Initial capacity 4 with load factor 1, so the table grows only when a fifth group is
            // put in.
            this.groupDevices = new HashMap<String, HashSet<HomeDeviceSpiImpl>>(4,1);
        }
        // Copies the list into a new set, so duplicate devices collapse and later edits to the
        // caller's list do not reach this group; a second addGroup with the same ID replaces the
        // earlier set.
        HashSet<HomeDeviceSpiImpl> devicesSet = new HashSet<HomeDeviceSpiImpl>(deviceSpiImpls.size());
        devicesSet.addAll(deviceSpiImpls);

        this.groupDevices.put(groupID, devicesSet);
    }

    public void addDevice(String groupID, HomeDeviceSpiImpl deviceSpiImpl) {
        // The group must already exist, because an unknown ID gives a null set here.
        HashSet<HomeDeviceSpiImpl> deviceSpiImpls = this.groupDevices.get(groupID);
        deviceSpiImpls.add(deviceSpiImpl);
    }

    public boolean hasToRemoveGroup(String groupID, HomeDeviceSpiImpl deviceSpiImpl) {
        if (this.groupDevices == null) {
            return false;
        }
        HashSet<HomeDeviceSpiImpl> deviceSpiImpls = this.groupDevices.get(groupID);

        // True only when the group exists, holds fewer than 3 devices and contains this device:
        // with {A, B} and device A the result is true, with {A, B, C} it is false even though A is
        // present.
        if ((deviceSpiImpls != null) && (deviceSpiImpls.size() < 3)) {
            return deviceSpiImpls.contains(deviceSpiImpl);
        } else {
            return false;
        }
    }

    public boolean hasGroupDevice(String groupID, HomeDeviceSpiImpl deviceSpiImpl) {
        HashSet<HomeDeviceSpiImpl> devicesSet = getGroupDevices(groupID);
        return (devicesSet != null) && devicesSet.contains(deviceSpiImpl);
    }

    public boolean hasGroup(String groupID) {
        return (this.groupDevices != null) && this.groupDevices.containsKey(groupID);
    }

    public void removeDevice(String groupID, HomeDeviceSpiImpl deviceSpiImpl) {
        // Like addDevice, this needs the group to have been added first.
        HashSet<HomeDeviceSpiImpl> devicesSet = this.groupDevices.get(groupID);
        devicesSet.remove(deviceSpiImpl);
    }

    public HashSet<HomeDeviceSpiImpl> getGroupDevices(String groupID) {
        // Returns the live set rather than a copy, or null when there are no groups or the ID is
        // unknown.
        return this.groupDevices == null ? null : this.groupDevices.get(groupID);
    }

}
