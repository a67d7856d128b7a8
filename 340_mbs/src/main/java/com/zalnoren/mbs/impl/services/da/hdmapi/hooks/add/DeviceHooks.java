/*
 * Holds the state of one device-add step: the device, an ordered set of hook elements, the add
 * type, the SPI internals being added with their modes, the accept operation and a map of per-SPI
 * add operations. Callers fill it with init, read it through the getters, and take hooks from the
 * front with getFirstHook and removeFirstHook, or drop a given hook with removeHook. The size
 * field counts the live hooks while the array keeps its first length. clear drops the references
 * but leaves addType and size, which init sets again.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi.hooks.add;

import com.zalnoren.mbs.impl.services.da.hdmapi.devices.HomeDeviceImpl;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationAccept;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationAddSpi;

import java.util.HashMap;

public class DeviceHooks {
    public static final byte ADD_TYPE_DEVICE_CONFIGURED = 1;
    public static final byte ADD_TYPE_DEVICE_READDED = 2;
    
    private HomeDeviceImpl device;
    private HookElement[] hooks;
    private int size;
    
    private byte addType;
    private HomeDeviceSpiInternal[] addingDeviceSpiInternals;
    private int[] addingModes;
    private OperationAccept operationAccept;
    private HashMap<HomeDeviceSpiInternal, OperationAddSpi> operationAddSpiMap;
    
    public DeviceHooks() {
    }

    public void init(HomeDeviceImpl device, HookElement[] hooks, byte addType, 
            HomeDeviceSpiInternal[] addingDeviceSpiInternals, int[] addingModes, 
            OperationAccept operationAccept, HashMap<HomeDeviceSpiInternal, OperationAddSpi> operationAddSpiMap) {
        
        this.device = device;
        this.hooks = hooks;
        // size starts at the full array length; removals shrink it in place, so slots from index
        // size onward hold null.
        size = hooks.length;
        
        this.addType = addType;
        this.addingDeviceSpiInternals = addingDeviceSpiInternals;
        this.addingModes = addingModes;
        this.operationAccept = operationAccept;
        this.operationAddSpiMap = operationAddSpiMap;
    }
    
    public void clear() {
        device = null;
        hooks = null;
        addingDeviceSpiInternals = null;
        addingModes = null;
        operationAccept = null;
        operationAddSpiMap = null;
    }
    
    public HomeDeviceImpl getDevice() {
        return device;
    }
    
    public byte getAddType() {
        return addType;
    }
    
    public HomeDeviceSpiInternal[] getAddingDeviceSpiInternals() {
        return addingDeviceSpiInternals;
    }
    
    public int[] getAddingModes() {
        return addingModes;
    }
    
    public OperationAccept getOperationAccept() {
        return operationAccept;
    }
    
    public HashMap<HomeDeviceSpiInternal, OperationAddSpi> getOperationAddSpiMap() {
        return operationAddSpiMap;
    }
    
    public HookElement getFirstHook() {
        // Returns null once every hook is gone, and also when init got an empty array.
        return size == 0 ? null : hooks[0];
    }
    
    public void removeFirstHook() {
        size--;
        if (size == 0) {
            hooks = null;
        } else {
            // Shifts the rest one slot left; with three hooks, size becomes 2, hooks[1..2] move to
            // [0..1], and hooks[2] is nulled.
            System.arraycopy(hooks, 1, hooks, 0, size);
            hooks[size] = null;
        }
    }
    
    public void removeHook(HookElement hook) {
        // Matches by identity, not equals; only the first match is removed, and a hook not found
        // changes nothing.
        for (int i = 0; i < size; i++) {
            if (hooks[i] == hook) {
                size--;
                if (size == 0) {
                    hooks = null;
                } else {
                    // With size 4 and a match at index 1, size becomes 3 and 2 elements move from
                    // indices 2..3 to 1..2.
                    System.arraycopy(hooks, i + 1, hooks, i, size - i);
                    // clear the ref in last position
                    hooks[size] = null;
                }
                
                return;
            }
        }
    }
    
    public int size() {
        return size;
    }
    
}
