/*
 * Keeps a map from each device class object to its functional item: add replaces any item already
 * stored for the same object, and get returns null once remove has run or if nothing was added.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal;

import java.util.HashMap;

public class NonFIs {
    /**
     * Keys are matched by the objects' own equals and hashCode; the initial capacity is 64.
     */
    private HashMap<DeviceClassObjectSpiInternal, FunctionalItemImpl> nonFIs = new HashMap<DeviceClassObjectSpiInternal, FunctionalItemImpl>(64);

    public void add(DeviceClassObjectSpiInternal dcoSpiInternal, FunctionalItemImpl item) {
        nonFIs.put(dcoSpiInternal, item);
    }

    public void remove(DeviceClassObjectSpiInternal dcoSpiInternal) {
        nonFIs.remove(dcoSpiInternal);
    }

    public FunctionalItemImpl get(DeviceClassObjectSpiInternal dcoSpiInternal) {
        return nonFIs.get(dcoSpiInternal);
    }
}
