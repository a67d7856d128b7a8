/*
 * Wraps a platform GattCharacteristic and forwards value, property, UUID and notification calls to
 * it. It adds permission-checked read and write helpers for subclasses. Descriptor lookups go
 * through GattProviderServiceImpl.getProvidedDescriptor, so a bound provider's substitute replaces
 * the raw descriptor. The service and display name are held here instead of being read from the
 * wrapped object.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.GattProviderServiceImpl;
import com.zalnoren.mbs.services.btle.BluetoothLEDevice;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattDescriptor;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;

/**
 * Basic implementation of {@link GattCharacteristic} that delegates the generic GATT operations to the wrapped characteristic.
 */
public abstract class BaseCharacteristic implements GattCharacteristic
{
    protected final GattCharacteristic characteristic;
    protected final GattProviderServiceImpl provider;
    /**
     * Returned by getAssignedName and used in the exception messages of the checked helpers.
     */
    protected final String assignedName;

    protected final GattService service;

    public BaseCharacteristic(GattCharacteristic characteristic, GattService service, GattProviderServiceImpl provider, String assignedName)
    {
        this.characteristic = characteristic;
        this.service = service;
        this.provider = provider;
        this.assignedName = assignedName;
    }

    /**
     * With checkPermission false this is plain getValue(). With true, properties 0x0A pass because
     * 0x0A & 2 = 2, while 0x08 throws UnsupportedOperationException before any read.
     */
    protected byte[] getValue(boolean checkPermission) throws GattException
    {
        // 2 is the READ property bit
        if (checkPermission && ((this.getProperties() & 2) == 0))
        {
            throw new UnsupportedOperationException(this.getAssignedName() + " characteristic does not support READ operation!");
        }

        return this.getValue();
    }

    /**
     * Same pattern as the checked read: 0x0A & 8 = 8 lets the write through, while 0x02 & 8 = 0
     * throws before anything is sent.
     */
    protected void writeValue(byte[] value, boolean checkPermission) throws GattException
    {
        // 8 is the WRITE property bit
        if (checkPermission && ((this.getProperties() & 8) == 0))
        {
            throw new UnsupportedOperationException(this.getAssignedName() + " characteristic does not support WRITE operation!");
        }

        this.writeValue(value);
    }

    /**
     * Returns the {@link GattService} object that the characteristic belongs to.
     * 
     * @return the service
     */
    public GattService getService()
    {
        return this.service;
    }

    public BluetoothLEDevice getDevice()
    {
        // The null check is on the wrapped characteristic, not on the service field; a null
        // wrapped object or a null service yields null.
        GattService s = this.characteristic != null ? this.getService() : null;

        return s != null ? s.getDevice() : null;
    }

    public GattDescriptor[] getDescriptors()
    {
        // A null array is returned as null. Otherwise each slot of the returned array is
        // overwritten with the provider's substitute or with the original descriptor.
        GattDescriptor[] descr = this.characteristic.getDescriptors();

        for (int i = 0; null != descr && i < descr.length; i++)
        {
            descr[i] = this.provider.getProvidedDescriptor(descr[i]);
        }

        return descr;
    }

    public GattDescriptor getDescriptor(String uuid)
    {
        GattDescriptor descr = this.characteristic.getDescriptor(uuid);

        // A null result from the wrapped lookup skips the provider entirely.
        return descr != null ? this.provider.getProvidedDescriptor(descr) : null;
    }

    public int getProperties()
    {
        // Read live on each call, so the permission checks follow the wrapped object's current
        // properties.
        return this.characteristic.getProperties();
    }

    public String getUuid()
    {
        return this.characteristic.getUuid();
    }

    public String getAssignedName()
    {
        return this.assignedName;
    }

    @Override
    public byte[] getValue() throws GattException
    {
        return this.characteristic.getValue();
    }

    @Override
    public void writeValue(byte[] value) throws GattException
    {
        this.characteristic.writeValue(value);
    }

    @Override
    public void setNotificationEnabled(boolean enable) throws GattException
    {
        this.characteristic.setNotificationEnabled(enable);
    }

    @Override
    public boolean isNotificationEnabled()
    {
        return this.characteristic.isNotificationEnabled();
    }
}
