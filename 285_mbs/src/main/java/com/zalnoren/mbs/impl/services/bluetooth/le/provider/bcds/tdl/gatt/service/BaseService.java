/*
 * Wraps a GattService and forwards device, included services, instance id, type and UUID queries
 * to it. It keeps its own chars array of characteristic wrappers, which subclass constructors fill
 * in. Characteristic lookups scan chars in order and compare UUIDs ignoring case. Until chars is
 * assigned, getCharacteristics and getCharacteristic return null.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.gatt.service;

import com.zalnoren.mbs.services.btle.BluetoothLEDevice;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattService;

import java.util.LinkedList;
import java.util.List;

public class BaseService implements GattService {

    /**
     * getDevice is the only method that checks this for null; the other forwarding methods call it
     * directly.
     */
    protected final GattService service;
    /**
     * Left non-final so that a subclass can build its wrappers inside its own constructor, after
     * super() has run.
     */
    protected GattCharacteristic[] chars;
    protected final String assignedName;

    public BaseService(GattService service, String assignedName) {
        this.service = service;
        this.assignedName = assignedName;
    }

    @Override
    public BluetoothLEDevice getDevice() {
        return (service != null) ? service.getDevice() : null;
    }

    public GattCharacteristic[] getCharacteristics() {
        // Returns null, not an empty array, when chars is unset. The copy is a new array, so
        // callers can rearrange it without touching chars, but the elements themselves are shared.
        GattCharacteristic[] res = null;

        if (chars != null) {
            res = new GattCharacteristic[chars.length];
            System.arraycopy(chars, 0, res, 0, chars.length);
        }

        return res;
    }

    @Override
    public GattCharacteristic getCharacteristic(String uuid) {
        if (chars != null) {
            for (GattCharacteristic c : chars) {
                // The first match in array order wins, and "f242e492-…" matches "F242E492-…"
                // because case is ignored.
                if (c.getUuid().equalsIgnoreCase(uuid)) {
                    return c;
                }
            }
        }

        return null;
    }

    /**
     * Collects every characteristic with the UUID, in array order, for services that hold more
     * than one instance of a UUID.
     */
    public GattCharacteristic[] getCharacteristicsUuid(String uuid) {
        List<GattCharacteristic> cList = new LinkedList<GattCharacteristic>();

        for (GattCharacteristic c : chars) {
            if (c.getUuid().equalsIgnoreCase(uuid)) {
                cList.add(c);
            }
        }

        // No match gives null rather than an empty array.
        if (cList.isEmpty()) {
            return null;
        }

        GattCharacteristic[] res = new GattCharacteristic[cList.size()];
        // The array is presized, so toArray fills and returns that same array.
        res = cList.toArray(res);

        return res;
    }

    @Override
    public GattService[] getIncludedServices() {
        return service.getIncludedServices();
    }

    @Override
    public int getInstanceId() {
        return service.getInstanceId();
    }

    @Override
    public int getType() {
        return service.getType();
    }

    @Override
    public String getUuid() {
        return service.getUuid();
    }

    public String getAssignedName() {
        return assignedName;
    }
}
