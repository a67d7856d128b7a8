/*
 * Base wrapper that delegates each GattCharacteristic call to the characteristic given to its
 * constructor, while subclasses add typed readers and writers on top. Subclass reads and writes go
 * through getValue(boolean) and writeValue(byte[], boolean), which test the characteristic's
 * property bits first. Descriptor lookups pass through newDescriptorImpl, which uses a static
 * registry keyed by short UUID to swap in a typed descriptor class built by reflection.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.Logger;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.NameConstants;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.descriptor.CharacteristicPresentationFormatDescriptorImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.descriptor.CharacteristicUserDescriptionDescriptorImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.descriptor.ClientCharacteristicConfigurationDescriptorImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.descriptor.ValidRangeDescriptorImpl;
import com.zalnoren.mbs.services.btle.BluetoothLEDevice;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattDescriptor;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;

import java.lang.reflect.Constructor;
import java.util.Hashtable;

public abstract class BaseCharacteristic implements GattCharacteristic {
	/**
	 * Maps a descriptor UUID string to the fully qualified name of its wrapper class; each listed
	 * class needs a public constructor taking one GattDescriptor, or newDescriptorImpl falls back
	 * to the raw descriptor.
	 */
	protected static Hashtable gattDescriptorImpl = new Hashtable();
	
	protected GattCharacteristic characteristic;
	private String className;
		
	/*Add GattDescriptors as they are implemented */
	static{
		
		gattDescriptorImpl.put(
				"2904",
				CharacteristicPresentationFormatDescriptorImpl.class.getName());
		
		gattDescriptorImpl.put(
				"2901",
				CharacteristicUserDescriptionDescriptorImpl.class.getName());
		
		gattDescriptorImpl.put(
				"2902",
				ClientCharacteristicConfigurationDescriptorImpl.class.getName());
		
		gattDescriptorImpl.put(
				"2906",
				ValidRangeDescriptorImpl.class.getName());
	}
	
	public BaseCharacteristic(GattCharacteristic characteristic) {
		this.characteristic = characteristic;
		// getClassName runs during construction, before subclass fields are assigned, so an
		// override must not depend on them; the shown overrides return constants.
		className = getClassName();
	}
	
	protected String getClassName(){
		// Takes the text after the last dot of the runtime class name, so a class named
		// "a.b.FooImpl" gives "FooImpl".
		return this.getClass().getName().substring(this.getClass().getName().lastIndexOf('.') + 1) ;
	}
	
	public String toString(){
		String sstring = this.characteristic.toString();
		// A delegate string such as "GattCharacteristic[2A19]" becomes
		// "<BatteryLevelCharacteristic>[2A19]".
		if(sstring.startsWith("GattCharacteristic")){
			sstring = sstring.substring("GattCharacteristic".length());
		}
		
		return "<"+className+">"+sstring;
	}
	
	protected byte[] getValue(boolean checkReadPermission) throws GattException{
		// Bit 1 (0x02) is the read flag: properties 0x0A pass, while 0x08 throws
		// UnsupportedOperationException naming the characteristic.
		if(checkReadPermission && (getProperties() & (1 << 1)) == 0){
			throw new UnsupportedOperationException(getAssignedName() + " characteristic does not support READ operation!");
		}
		return getValue();
	}
	
	protected void writeValue(byte[] value, boolean checkWritePermission) throws GattException{
		// Write permission comes from bit 3 (0x08); properties 0x02 alone make this throw before
		// anything is sent.
		if(checkWritePermission && (getProperties() & (1 << 3)) == 0){
			throw new UnsupportedOperationException(getAssignedName() + " characteristic does not support WRITE operation!");
		}
		writeValue(value);
	}

	protected GattDescriptor newDescriptorImpl(GattDescriptor descr) {
		if(descr == null)
			return null;
		
		String uuid = descr.getUuid();
		String charImplClass = (String) gattDescriptorImpl.get(uuid);
		if(charImplClass == null)
			return descr;
			
		try{
			// Any reflection failure, including a missing constructor, is logged and the untyped
			// descriptor is returned, so subclasses that cast the result to a typed interface
			// depend on this succeeding.
			Class clazz = Class.forName(charImplClass);		
			Constructor constr = clazz.getConstructor(new Class[]{GattDescriptor.class});
			GattDescriptor impl = (GattDescriptor) constr.newInstance(new Object[]{descr});
			return impl;
		}catch(Exception e){
			Logger.error("Failed to create descriptor: " + uuid, e);
		}
	
		return descr;
	}

	@Override
	public GattDescriptor[] getDescriptors() {
		GattDescriptor[] descr = characteristic.getDescriptors();
		// Entries of the array from the delegate are overwritten in place with their wrappers; a
		// null array is returned as is.
		for (int i = 0; descr != null && i < descr.length; i++) {
			GattDescriptor impl = newDescriptorImpl(descr[i]);
			descr[i] = impl;
		}
		return descr;
	}
		
	@Override
	public GattDescriptor getDescriptor(String uuid) {
		GattDescriptor descr = characteristic.getDescriptor(uuid);
		
		return newDescriptorImpl(descr);
	}

	public GattService getService() {
		return characteristic.getService();
	}
	
	public BluetoothLEDevice getDevice(){
		// Returns null when either the wrapped characteristic or its service is null.
		GattService s = characteristic != null ? getService(): null;
		return s!=null ? s.getDevice(): null;
	}
	
	public int getProperties() {
		return characteristic.getProperties();
	}

	public String getUuid() {
		return characteristic.getUuid();
	}

	public String getAssignedName() {
		// The local name table wins over the delegate's name; the wrapped characteristic is asked
		// only when the UUID has no entry there.
		String assignedName = NameConstants.charNames.get(getUuid());
		if(assignedName == null)
			assignedName = characteristic.getAssignedName();
		return assignedName;
	}

	public byte[] getValue() throws GattException {
		return characteristic.getValue();
	}

	public void writeValue(byte[] value) throws GattException {
		characteristic.writeValue(value);
	}

	public void setNotificationEnabled(boolean enable) throws GattException {
		characteristic.setNotificationEnabled(enable);
	}

	public boolean isNotificationEnabled() {
		return characteristic.isNotificationEnabled();
	}
}
