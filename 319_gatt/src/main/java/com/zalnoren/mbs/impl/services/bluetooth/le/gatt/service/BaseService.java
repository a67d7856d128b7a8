/*
 * Wraps a GattService, forwards device, included services, instance id, type and UUID to it, and
 * replaces the characteristics it returns with implementation classes registered by subclasses.
 * Each subclass fills gattCharacteristicImpl, mapping UUID to class name, in
 * registerCustomCharacteristics, which the constructor calls. Characteristic lookups then
 * instantiate the registered class by reflection through a constructor that takes one
 * GattCharacteristic. A characteristic with no registered class, or whose wrapper fails to build,
 * is returned unwrapped.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.service;

import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.Logger;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.NameConstants;
import com.zalnoren.mbs.services.btle.BluetoothLEDevice;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattService;

import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Iterator;

public abstract class BaseService implements GattService {
    
    /**
     * Called from the base constructor, before subclass field initialisers and constructor bodies
     * run, so implementations must rely only on inherited state.
     */
    abstract void registerCustomCharacteristics();
    
    /**
     * Values are fully qualified names for Class.forName; Hashtable rejects null keys and values.
     */
    protected Hashtable<String/*uuid*/, String/*classname*/> gattCharacteristicImpl = new Hashtable<String, String>();
    
    protected GattService service;
    protected String className;
    
    public BaseService(GattService service) {
        this.service = service;
        // Registration happens here, so that subclass constructor bodies calling getCharacteristic
        // find the table already filled.
        className = getClassName();
        registerCustomCharacteristics();
    }
    
    protected String getClassName() {
        return getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    }
	
    public String toString() {
        String sstring = service.toString();
        if(sstring.startsWith("GattService")) {
            sstring = sstring.substring("GattService".length());
        }
        return "<"+className+">" + sstring;
    }
	
	/**
	 * Returns null for null input; otherwise each call builds a new wrapper, so repeated lookups
	 * of the same UUID return distinct objects.
	 */
	protected GattCharacteristic newCharacteristicImpl(GattCharacteristic bleChar) {
        if(bleChar == null) {
            return null;
        }
        String uuid = bleChar.getUuid();
        String charImplClass = getCharClass(uuid);
        if(charImplClass != null) {
            try {
                // getConstructor finds only a public constructor taking exactly
                // GattCharacteristic; a missing class, a missing constructor or an exception from
                // the constructor is logged, and the raw characteristic is returned.
                Class clazz = Class.forName(charImplClass);
                Constructor constr = clazz.getConstructor(new Class[] {GattCharacteristic.class});
                GattCharacteristic impl = (GattCharacteristic)constr.newInstance(new Object[] {bleChar});
                return impl;
            }catch(Exception e) {
                Logger.error("Failed to create characteristic: " + uuid, e);
                return bleChar;
            }
        }
        return bleChar;
    }
    
    private String getCharClass(String uuid) {
        // A linear scan with equalsIgnoreCase lets "2a19" from a device match the registered
        // "2A19", which a plain Hashtable.get would miss; if two keys differ only in case, which
        // one wins depends on iteration order.
        for(Iterator iter=gattCharacteristicImpl.keySet().iterator(); iter.hasNext();) {
            String key = (String)iter.next();
            if(key.equalsIgnoreCase(uuid)) {
                return gattCharacteristicImpl.get(key);
            }
        }
        return null;
    }

    public GattCharacteristic[] getCharacteristics() {
        GattCharacteristic[] chars = service.getCharacteristics();
        // Elements are replaced in place in the array the wrapped service returned; a null array
        // is returned as null.
        for(int i=0; chars != null && i<chars.length; i++) {
            GattCharacteristic impl = newCharacteristicImpl(chars[i]);
            chars[i] = impl;
        }
        return chars;
    }

    public GattCharacteristic getCharacteristic(String uuid) {
        GattCharacteristic ch = service.getCharacteristic(uuid);
        return newCharacteristicImpl(ch);
    }
    
    public GattCharacteristic[] getCharacteristicsUuid(String uuid) {
        GattCharacteristic[] chars = service.getCharacteristicsUuid(uuid);
        for(int i=0; chars != null && i<chars.length; i++) {
            GattCharacteristic impl = newCharacteristicImpl(chars[i]);
            chars[i] = impl;
        }
        return chars;
    }

    public BluetoothLEDevice getDevice() {
        return service.getDevice();
    }

    public GattService[] getIncludedServices() {
        return service.getIncludedServices();
    }

    public int getInstanceId() {
        return service.getInstanceId();
    }

    public int getType() {
        return service.getType();
    }

    public String getUuid() {
        return service.getUuid();
    }
	
	public String getAssignedName() {
		// A name from the local service table takes precedence over the wrapped service's own
		// name.
		String assignedName = NameConstants.serviceNames.get(getUuid());
        if(assignedName == null) {
            assignedName = service.getAssignedName();
        }
        return assignedName;
	}
}
