/*
 * Base for characteristic wrappers that forwards each GattCharacteristic call to the wrapped
 * characteristic and adds READ and WRITE property checks for subclasses. Each descriptor it
 * returns goes through the owning provider first, so provider-specific descriptor types replace
 * plain ones, and assignedName labels the error messages.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.ciss.GattProviderServiceImpl;
import com.zalnoren.mbs.services.btle.BluetoothLEDevice;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattDescriptor;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;

public abstract class BaseCharacteristic implements GattCharacteristic {

	protected final GattCharacteristic	characteristic;
	protected final GattService			service;
	protected final GattProviderServiceImpl	provider;
	protected final String				assignedName;

	
	public BaseCharacteristic( final GattCharacteristic characteristic, final GattService service, final GattProviderServiceImpl provider, final String assignedName ) {
		super();
		this.characteristic = characteristic;
		this.service = service;
		this.provider = provider;
		this.assignedName = assignedName;
	}

	
	/*** Helper methods ***/

	protected byte[] getValue( boolean checkPermission ) throws GattException {
		// Bit 0x02 of the GATT properties is the READ flag: properties 0x0A pass since 0x0A & 2 =
		// 2, while properties 0x08 throw UnsupportedOperationException, which is unchecked rather
		// than a GattException. With checkPermission false the read goes straight through.
		if ( checkPermission	/* Check for READ operation support */
				&& (getProperties() & 2) == 0 ) {
			throw new UnsupportedOperationException( getAssignedName() + " characteristic does not support READ operation!" );
		}
		return getValue();
	}
	
	protected void writeValue( byte[] value, boolean checkPermission ) throws GattException {
		// Bit 0x08 is the WRITE flag; properties 0x02 give 0x02 & 8 = 0 and throw before any value
		// is sent.
		if ( checkPermission	/* Check for WRITE operation support */
				&& (getProperties() & 8) == 0 ) {
			throw new UnsupportedOperationException( getAssignedName() + " characteristic does not support WRITE operation!" );
		}
		writeValue( value );
	}
	
	
	@Override
	public GattService getService() {
		return service;
	}

	@Override
	public BluetoothLEDevice getDevice() {
		final GattService s = characteristic!=null ? getService() : null;
		return s!=null ? s.getDevice() : null;
	}

	@Override
	public GattDescriptor[] getDescriptors() {
		final GattDescriptor descr[] = characteristic.getDescriptors();
		for (int i = 0; descr != null && i < descr.length; i++) {
			// Each entry of the array from the wrapped characteristic is overwritten with the
			// provider's result, so callers see a wrapper where one exists and the original
			// descriptor otherwise; a null array is returned as null.
			descr[i] = provider.getProvidedDescriptor(descr[i]);
		}
		return descr;
	}

	@Override
	public GattDescriptor getDescriptor(String uuid) {
		final GattDescriptor descr = characteristic.getDescriptor(uuid);
		return (descr != null) ? provider.getProvidedDescriptor(descr) : null;
	}

	@Override
	public int getProperties() {
		return characteristic.getProperties();
	}

	@Override
	public String getUuid() {
		return characteristic.getUuid();
	}

	public String getAssignedName() {
		return assignedName;
	}
	
	@Override
	public byte[] getValue() throws GattException {
		return characteristic.getValue();
	}

	@Override
	public void writeValue(final byte[] value) throws GattException {
		characteristic.writeValue(value);
	}

	@Override
	public void setNotificationEnabled(boolean enable) throws GattException {
		characteristic.setNotificationEnabled(enable);
	}
	
	@Override
	public boolean isNotificationEnabled() {
		return characteristic.isNotificationEnabled();
	}
}
