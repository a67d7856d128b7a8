/*
 * Keeps a device's API device class objects in a map keyed by their internal counterparts. It also
 * caches two arrays built from that map: the API objects and the full device class names. addDCO
 * and removeDCO change only the map, so the arrays and the lookups that scan them reflect changes
 * only after internalUpdateDCOs rebuilds them. A map that becomes empty is dropped to null, so
 * both arrays become null at the next update.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi.devices;

import com.zalnoren.mbs.impl.services.da.common.hdm.util.HDMUtility;
import com.zalnoren.mbs.impl.services.da.common.pool.ArrayListPool;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectInternal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class HomeDeviceApiDCOs {
    
    private DeviceClassObjectApiImpl[] dcosArray = null;
    private String[] deviceClasses = null;
    
    /**
     * Created on the first addDCO with capacity 8 and reset to null when a removal empties it; a
     * null map means the device has no objects.
     */
    private HashMap<DeviceClassObjectInternal, DeviceClassObjectApiImpl> dcos = null;
    
    
    public String[] getDeviceClasses() {
        return deviceClasses;
    }
    
    public DeviceClassObjectApiImpl[] getDeviceClassObjectsArray() {
        return dcosArray;
    }
    
    public void addDCO(DeviceClassObjectInternal dcoInternal, DeviceClassObjectApiImpl dco) {
        if (dcos == null) {
            dcos = new HashMap<DeviceClassObjectInternal, DeviceClassObjectApiImpl>(8);
        }
        // Adding an existing key replaces its API object.
        dcos.put(dcoInternal, dco);
    }
    
    public DeviceClassObjectApiImpl removeDCO(DeviceClassObjectInternal dcoInternal) {
        if (dcos == null) {
            return null;
        }
        
        DeviceClassObjectApiImpl removedDCO = dcos.remove(dcoInternal);
        if (dcos.isEmpty()) {
            dcos = null;
        }
        return removedDCO;
    }
    
    /**
     * Rebuilds both cached arrays from the map. A cached array is replaced only when it switches
     * between null and non null or its contents change, so an update that keeps the same contents
     * keeps the old array.
     */
    public void internalUpdateDCOs(DACore da) {
        String[] oldDeviceClasses = deviceClasses;
        String[] newDeviceClasses = updateDeviceClasses(da);
        
        // Arrays.equals treats null as equal only to null, so null to non null counts as
        // different and null to null does not.
        if (!Arrays.equals(oldDeviceClasses, newDeviceClasses)) {
            deviceClasses = newDeviceClasses;
        }
        
        DeviceClassObjectApiImpl[] oldDCOsArray = dcosArray;
        DeviceClassObjectApiImpl[] newDCOsArray = updateDCOsArray();
        
        if (!Arrays.equals(oldDCOsArray, newDCOsArray)) {
            dcosArray = newDCOsArray;
        }
    }
    
    private String[] updateDeviceClasses(DACore da) {
        if (dcos == null) {
            return null;
        }
        
        ArrayListPool listPool = da.getPoolManager().getArrayListPool();
        // Pooled list sized for twice the number of objects; HDMUtility fills it with the device
        // classes of every API object in the map.
        ArrayList<String> dcs = listPool.getList(dcos.size() * 2, true);
        HDMUtility.getFullDeviceClasses(dcos.values(), null, dcs, false);
        
        String[] deviceClasses = new String[dcs.size()];
        dcs.toArray(deviceClasses);
        // Cleared before release, so the list goes back to the pool empty and keeps no references
        // to these names.
        dcs.clear();
        listPool.release(dcs);
        
        return deviceClasses;
    }
    
    private DeviceClassObjectApiImpl[] updateDCOsArray() {
        if (dcos == null) {
            return null;
        }
        
        DeviceClassObjectApiImpl[] dcosArray = new DeviceClassObjectApiImpl[dcos.size()];
        // Element order follows the map's iteration order, so internalUpdateDCOs also treats a
        // changed order as a change.
        dcos.values().toArray(dcosArray);
        
        return dcosArray;
    }
    
    public DeviceClassObjectApiImpl getDCO(DeviceClassObjectInternal dcoInternal) {
        return dcos == null ? null : dcos.get(dcoInternal);
    }
    
    public DeviceClassObjectApiImpl getDeviceClassObject(Class deviceClazz) {
        if (dcosArray != null) {
            // Scans from the last element down and returns the first object that is an instance of
            // the class. Returns null when nothing matches or the array is still null.
            for (int i = dcosArray.length; i-- > 0;) {
                if (deviceClazz.isInstance(dcosArray[i])) {
                    return dcosArray[i];
                }
            }
        }
        
        return null;
    }
    
    public <T> T getDeviceClassObjectGenerics(Class<T> deviceClass) {
        if (dcosArray != null) {
            for (int i = dcosArray.length; i-- > 0;) {
                if (deviceClass.isInstance(dcosArray[i])) {
                    // The unchecked cast cannot fail, because isInstance has just confirmed the
                    // type.
                    return (T) dcosArray[i];
                }
            }
        }
        return null;
    }
}
