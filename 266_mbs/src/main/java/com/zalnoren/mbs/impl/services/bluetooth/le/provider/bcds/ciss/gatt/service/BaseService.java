/*
 * Wraps a platform GattService and keeps its own array of characteristic objects, so subclasses
 * can put typed wrappers in place of the raw characteristics. Subclasses fill chars in their
 * constructors, and the UUID lookups search that array rather than the wrapped service. The
 * identity accessors (device, UUID, type, instance id, included services) forward to the wrapped
 * service.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.ciss.gatt.service;

import com.zalnoren.mbs.services.btle.BluetoothLEDevice;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattService;

import java.util.LinkedList;
import java.util.List;

public class BaseService implements GattService{

    protected final GattService service;
    /**
     * This class leaves it null, so getCharacteristics and getCharacteristic return null until a
     * subclass assigns it.
     */
    protected GattCharacteristic[] chars;
    protected final String assignedName;

    public BaseService(GattService service, String assignedName) {
        this.service=service;
        this.assignedName = assignedName;
    }

    /**
     * @See {@link GattService#getDevice()}
     */
    @Override
    public BluetoothLEDevice getDevice() {
        return service != null ? service.getDevice() : null;

    }

    /**
     * @See {@link GattService#getCharacteristics()}
     */
    public GattCharacteristic[] getCharacteristics() {
        GattCharacteristic[] res = null;
        if (chars != null) {
            res = new GattCharacteristic[chars.length];
            // Callers get a copy, so reordering or overwriting the returned array leaves the
            // positional order that subclass getters rely on untouched.
            System.arraycopy(chars, 0, res, 0, chars.length);
        }
        return res;
    }

    /**
     * @See {@link GattService#getCharacteristic(String)}
     */
    @Override
    public GattCharacteristic getCharacteristic(String uuid) {
        if(chars!=null) {
            for(GattCharacteristic c:chars) {
                // The match ignores case and the first hit wins, so when UUIDs repeat only the
                // earliest entry is reachable here; getCharacteristicsUuid returns all of them.
                if(c.getUuid().equalsIgnoreCase(uuid)){
                    return c;
                }
            }
        }
        return null;
    }

    public GattCharacteristic[] getCharacteristicsUuid(String uuid){
        List<GattCharacteristic> cList = new LinkedList<GattCharacteristic>();
        for(GattCharacteristic c:chars){
            if(c.getUuid().equalsIgnoreCase(uuid)){
                cList.add(c);
            }
        }
        // When nothing matches, the caller gets null rather than a zero-length array.
        if(cList.isEmpty()) {
            return null;
        }
        GattCharacteristic[] res = new GattCharacteristic[cList.size()];
        return cList.toArray(res);
    }

    /**
     * @See {@link GattService#getIncludedServices()}
     */
    @Override
    public GattService[] getIncludedServices() {
        return service.getIncludedServices();
    }

    /**
     * @See {@link GattService#getInstanceId()}
     */
    @Override
    public int getInstanceId() {
        return service.getInstanceId();
    }

    /**
     * @See {@link GattService#getType()}
     */
    @Override
    public int getType() {
        return service.getType();
    }

    /**
     * @See {@link GattService#getUuid()}
     */
    @Override
    public String getUuid() {
        return service.getUuid();
    }

    /**
     * Holds the fixed display name that the subclass passes to the constructor.
     */
    public String getAssignedName() {
        return assignedName;
    }
}
