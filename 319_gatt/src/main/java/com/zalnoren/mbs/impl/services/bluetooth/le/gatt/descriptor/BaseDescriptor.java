/*
 * Wraps another GattDescriptor and forwards value reads and writes, UUID, type and characteristic
 * lookups to it, so that subclasses can add typed accessors over the raw descriptor bytes. The
 * constructor stores the wrapped descriptor and caches a short class name, which toString uses as
 * a label. getAssignedName first looks the UUID up in the NameConstants descriptor table and falls
 * back to the wrapped descriptor's own name.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.descriptor;

import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.NameConstants;
import com.zalnoren.mbs.services.btle.BluetoothLEDevice;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattDescriptor;
import com.zalnoren.mbs.services.btle.GattException;

public abstract class BaseDescriptor implements GattDescriptor {

    private GattDescriptor descriptor;
    protected String className;
	
	public BaseDescriptor(GattDescriptor descriptor) {
		this.descriptor = descriptor;
        // The constructor calls getClassName, which subclasses may override; the overrides in this
        // package return string literals, so they do not depend on subclass fields that are not
        // yet initialised.
        className = getClassName();
	}
    
    protected String getClassName() {
        // Keeps the text after the last dot, so "a.b.ValidRangeDescriptorImpl" gives
        // "ValidRangeDescriptorImpl"; a name with no dot gives lastIndexOf -1 and keeps the whole
        // name.
        return getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    }
    
    public String toString() {
        String sstring = descriptor.toString();
        // Drops a leading "GattDescriptor" so the label replaces it: a wrapped text of
        // "GattDescriptor[x]" becomes "<ValidRangeDescriptor>[x]".
        if(sstring.startsWith("GattDescriptor")) {
            sstring = sstring.substring("GattDescriptor".length());
        }
        return "<"+className+">" + sstring;
    }
    
    /**
     * The flag is ignored here and the call goes to the one-argument getValue, which subclasses
     * use to reach the wrapped descriptor.
     */
    protected byte[] getValue(boolean checkPermission) throws GattException{
        return getValue();
    }
    
    protected void writeValue(byte[] value, boolean checkPermission) throws GattException {
        writeValue(value);
    }
    
    public GattCharacteristic getCharacteristic() {
        return descriptor.getCharacteristic();
    }
    
    public BluetoothLEDevice getDevice() {
		// Unlike getCharacteristic, this tolerates a null wrapped descriptor, and a null
		// characteristic also yields a null device.
		final GattCharacteristic c = descriptor != null ? getCharacteristic() : null;
        return c != null ? c.getDevice() : null;
    }
    
    public String getUuid() {
        return descriptor.getUuid();
    }
    
    public int getType() {
        return descriptor.getType();
    }
	
	public String getAssignedName() {
		// A name from the local table takes precedence over whatever the wrapped descriptor
		// reports.
		String assignedName = NameConstants.descrNames.get(getUuid());
        if(assignedName == null) {
            assignedName = descriptor.getAssignedName();
        }
        return assignedName;
	}
    
    public byte[] getValue() throws GattException {
        return descriptor.getValue();
    }
    
    public void writeValue(byte[] value) throws GattException {
        descriptor.writeValue(value);
    }

}
