/*
 * Adapts one characteristic from the json driver layer to the GattCharacteristic interface, for a
 * parent BtleGattService that builds it. The constructor shortens the UUID, turns the string flags
 * into a property bit mask and read/write permissions, and picks the object handed to callers:
 * itself, or a SecurityDelegate proxy when Activator.acc is set. Descriptors are converted only on
 * first request and then cached. Reads and writes check permission, then connection, and wrap any
 * driver failure in GattException. Notifications arrive through run and go to the event
 * dispatcher.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb;

import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothEvent;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothException;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothGattCharacteristic;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothGattDescriptor;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothNotification;
import com.zalnoren.mbs.services.btle.BluetoothLEDevice;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattDescriptor;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.utils.BtUtils;
import com.zalnoren.util.security.SecurityDelegate;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BtleGattCharacteristic implements GattCharacteristic, BluetoothNotification<BluetoothEvent<Object>> {

	static final Logger LOG = LoggerFactory.getLogger(BtleGattCharacteristic.class);

    /**
     * Flag strings reported by the driver; parseFlags tests them by index, so their order decides
     * which bit each one sets.
     */
    static final String[] FLAGS = new String[]{"read", "write", "write-without-response", "notify", "indicate"};

    private final BluetoothGattCharacteristic characteristic;
    private final BtleGattService service;
    private final BtleDeviceImpl device;
    private BtleEventDispatcher eventDispatcher;

    private BtleGattDescriptor[] descriptors;
    private final String uuid;
    /**
     * These three are set only by parseFlags during construction and never change afterwards.
     */
    private int properties;
    private boolean canRead;
    private boolean canWrite;

    // descriptors are read lazily on first access
    private boolean readDescriptors = true;
	/**
	 * The object given to callers in place of this; the getters for the service, device and
	 * descriptors likewise return the wrapped forms of those objects.
	 */
	private GattCharacteristic wrapped;

    public BtleGattCharacteristic(BtleGattService service, BluetoothGattCharacteristic characteristic)
    {
        this.service = service;
        this.characteristic = characteristic;
        device = service.device();
        eventDispatcher = Activator.getEventDispatcher();

        uuid = BtleGattService.shortenUUID(characteristic.getUUID());
        parseFlags();

        // The object itself is the default; it is replaced by a security proxy built with
        // Activator.bc only when Activator.acc is non-null.
        wrapped = this;
        if (Activator.acc != null) {
        	wrapped = SecurityDelegate.wrap(GattCharacteristic.class, wrapped, Activator.acc,
        			Activator.bc);
        }
        // set the callback if notifying
        if (characteristic.getNotifying())
        {
            try
            {
                characteristic.enableNotifications(this);
            }
            catch (BluetoothException exc)
            {
                LOG.error("Could not set notification callback for uuid " + uuid, exc);
            }
        }
    }

    /**
     * Reads descriptors if not read yet
     * @return array of descriptors
     */
    private BtleGattDescriptor[] readDescriptors() {
    	// The flag is cleared only after a successful conversion. A BluetoothException leaves it
    	// set, so the next call retries, while descriptors stays null and both lookups return
    	// null.
    	if (readDescriptors) {
    		try {
    			descriptors = convertDescriptors(characteristic.getDescriptors());
    			readDescriptors = false;
    		} catch (BluetoothException e) {
    			LOG.error("Error in characterisitc of device: {}, service: {}, characteristic: {}", new Object[] {service.getDevice().getAddress(), service.getUuid(), characteristic.getUUID(), e});
    		}
    	}
		return descriptors;
	}

	@Override
    public void run(BluetoothEvent<Object> event)
    {
        // The event value is cast to byte[]. The dispatcher receives this unwrapped object, not
        // the security proxy.
        LOG.debug("Notification value for {} : {}", uuid, Arrays.toString((byte[])event.getValue()));
        eventDispatcher.postCharacteristicChangedEvent(device, this, (byte[])event.getValue());
    }

     GattCharacteristic getWrapped() {
         return wrapped;
     }

    /**
     * Each known flag ORs in one bit: read 2, write-without-response 4, write 8, notify 0x10,
     * indicate 0x20. For example, the flags read and notify give 2 | 0x10 = 0x12. Both write flags
     * set canWrite, and unknown flags are logged but add no bit.
     */
    void parseFlags()
    {
        // encode the flags as a single int
        final String[] flags = characteristic.getFlags();
        for (String flag : flags)
        {
            if (FLAGS[0].equals(flag))
            {
                properties |= 2;
                canRead = true;
            }
            else if (FLAGS[1].equals(flag))
            {
                properties |= 8;
                canWrite = true;
            }
            else if (FLAGS[2].equals(flag))
            {
                properties |= 4;
                canWrite = true;
            }
            else if (FLAGS[3].equals(flag))
            {
                properties |= 0x10;
            }
            else if (FLAGS[4].equals(flag))
            {
                properties |= 0x20;
            }
            else
            {
                LOG.debug("Unsupported flag {} for characteristic {}", flag, uuid);
            }
        }
    }

    @Override
    public GattService getService()
    {
       return service.getWrapped();
    }

    @Override
    public BluetoothLEDevice getDevice()
    {
        return device.getWrapped();
    }

    BtleDeviceImpl device()
    {
        return device;
    }

    @Override
    public GattDescriptor[] getDescriptors()
    {
    	BtleGattDescriptor[] descriptors = readDescriptors();
    	if (descriptors == null) {
    		return null;
    	}
        // A fresh array is built on each call, so callers never hold the cached array; each entry
        // is the descriptor's wrapped form.
        GattDescriptor[] copy = new GattDescriptor[descriptors.length];
        for (int i = 0; i < descriptors.length; i++) {
			copy[i] = descriptors[i].getWrapped();
		}
        return copy;
    }

    @Override
    public GattDescriptor getDescriptor(String uuid)
    {
    	BtleGattDescriptor[] descriptors = readDescriptors();
    	if (descriptors == null) {
    		return null;
    	}
        for (int i = 0; i < descriptors.length; i++)
        {
            // The match is exact and case-sensitive against the shortened UUID, so a SIG
            // descriptor is found as "2902" but not by its full 128-bit string.
            if (descriptors[i].getUuid().equals(uuid))
            {
                return descriptors[i].getWrapped();
            }
        }
        return null;
    }

    @Override
    public int getProperties()
    {
        return properties;
    }

    @Override
    public String getUuid()
    {
        return uuid;
    }

    @Override
    public String getAssignedName()
    {
        return null;
    }

    @Override
    public byte[] getValue() throws GattException
    {
        // Permission is checked before connection, so an unreadable characteristic reports that
        // even while the device is disconnected.
        if (!canRead)
        {
            throw new GattException("Characteristic " + uuid + " is not readable!");
        }
        if (!isConnected())
        {
            throw new GattException("Device " + device.getAddress() + " is not connected!");
        }
        // Any exception from the driver, checked or unchecked, becomes a GattException that
        // carries it as the cause.
        try
        {
            byte[] value = characteristic.readValue();
            LOG.debug("Reading value for {} : {}", uuid, BtUtils.bytesToHexstring(value));
            return value;
        }
        catch (Exception exc)
        {
            throw new GattException("Error reading value for " + uuid + " : " + exc.getMessage(), exc);
        }
    }

    @Override
    public void writeValue(final byte[] value) throws GattException
    {
        // The same order as getValue applies: write permission first, then connection, then driver
        // errors are wrapped.
        if (!canWrite)
        {
            throw new GattException("Characteristic " + uuid + " is not writable!");
        }
        if (!isConnected())
        {
            throw new GattException("Device " + device.getAddress() + " is not connected!");
        }
        try
        {
            LOG.debug("Writing value to {} : {}", uuid, BtUtils.bytesToHexstring(value));
            characteristic.writeValue(value);
        }
        catch (Exception exc)
        {
            throw new GattException("Error writing value for " + uuid + " : " + exc.getMessage(), exc);
        }
	}

    @Override
	public void setNotificationEnabled(boolean enable) throws GattException
	{
    	// While connected, each direction calls the driver only when its notifying state differs
    	// from the request, so enabling an already notifying characteristic makes no driver call.
    	if (isConnected()) {
    		if (enable)
    		{
    			try
    			{
    				if (!characteristic.getNotifying()) {
    					characteristic.enableNotifications(this);
    				}
    			}
    			catch (Exception exc)
    			{
    				throw new GattException("Error enabling notifications for " + uuid + " : " + exc.getMessage(), exc);
    			}
    		} else {
    			if (characteristic.getNotifying()) {
    				try
    				{
    					characteristic.disableNotifications();
    				}
    				catch (Exception exc)
    				{
    					throw new GattException("Error disabling notifications for " + uuid + " : " + exc.getMessage(), exc);
    				}
    			}

    		}
    	} else {
    		if (enable)
    		{
    			// characteristic is not connected and a GattException should be thrown
    			throw new GattException("Device " + device.getAddress() + " is not connected!");
    		} else {
				// device is not connected - still try to disable notifications, ignoring errors
				try
				{
					if (characteristic.getNotifying()) {
						characteristic.disableNotifications();
					}
				}
				catch (Exception exc)
				{
					LOG.debug("Error disabling notifications for {}", uuid, exc);
				}
			}
    	}
	}

    @Override
	public boolean isNotificationEnabled()
	{
		// The driver's state is queried on each call rather than kept in a field.
		return characteristic.getNotifying();
	}

	/**
	 * A descriptor whose UUID cannot be parsed as hex gets the type -1; the conversion goes on.
	 */
	private BtleGattDescriptor[] convertDescriptors(List<BluetoothGattDescriptor> descr)
	{
		// One wrapper is made per driver descriptor, in the same order. An empty list gives an
		// empty array, which getDescriptors returns as an empty copy rather than null.
		BtleGattDescriptor[] gattDescriptors = new BtleGattDescriptor[descr.size()];
		for (int i = 0; i < descr.size(); i++)
		{
			gattDescriptors[i] = new BtleGattDescriptor(this, descr.get(i));
		}
		return gattDescriptors;
	}

	/**
	 * Any exception from the device check counts as disconnected, so the callers above take their
	 * "not connected" path instead of seeing that error.
	 */
	private boolean isConnected()
	{
		try
		{
			return device.isConnected();
		}
		catch (Exception exc)
		{
			LOG.debug("Exception calling isConnected for " + device, exc);
			return false;
		}
	}

    @Override
	public String toString()
    {
        // getAssignedName returns null here, so the text reads like BtleGattCharacteristic[2A37
        // null].
        StringBuilder sb = new StringBuilder("BtleGattCharacteristic[");
        sb.append(uuid)
            .append(' ')
            .append(getAssignedName())
            .append(']');

        return sb.toString();
    }
}
