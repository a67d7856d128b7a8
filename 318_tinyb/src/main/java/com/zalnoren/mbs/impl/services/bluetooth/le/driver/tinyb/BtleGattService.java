/*
 * Wraps one driver GATT service for a BtleDeviceImpl, which also supplies the instance id. The
 * constructor shortens the UUID, maps a primary service to type 0 and any other to 1, and picks
 * the object handed out: itself, or a SecurityDelegate proxy when Activator.acc is set.
 * Characteristics are built only on first lookup, each with this service as parent, and then
 * cached; lookups return their wrapped forms. shortenUUID is also used by the characteristic and
 * descriptor classes.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb;

import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothException;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothGattCharacteristic;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothGattService;
import com.zalnoren.mbs.services.btle.BluetoothLEDevice;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.util.security.SecurityDelegate;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BtleGattService implements GattService{

	static final Logger LOG = LoggerFactory.getLogger(BtleGattService.class);

	private static final String SIG_UUID_SUFFIX = "-0000-1000-8000-00805F9B34FB";

	private final BtleDeviceImpl device;
	private final BluetoothGattService service;
	private final String uuid;
	private final int type;
	private final int instanceId;

    private BtleGattCharacteristic[] characteristics = null;
	private GattService wrapped;
	// characteristics are read lazily on first access
	private boolean readChars = true;

	public BtleGattService(BtleDeviceImpl device, BluetoothGattService service, int instanceId) {
		this.device = device;
		this.service = service;
		uuid = shortenUUID(service.getUUID());
		this.instanceId = instanceId;
		type = service.getPrimary() ? 0 : 1;
		wrapped = this;
		if (Activator.acc != null) {
        	wrapped = SecurityDelegate.wrap(GattService.class, wrapped, Activator.acc, Activator.bc);
        }
	}

	/**
	 * The flag is cleared only after success. A BluetoothException leaves characteristics null, so
	 * every lookup returns null and the next call retries.
	 */
	private BtleGattCharacteristic[] getChars() {
		if (readChars) {
    		try {
    			characteristics = convertCharacteristics(service.getCharacteristics());
    			readChars = false;
    		} catch (BluetoothException e) {
    			LOG.error("Error while getting service uuid {} characteristics of device {}",
    					new Object[] { uuid, device.getAddress(), e });
    		}
    	}
		return characteristics;
	}

	GattService getWrapped() {
		return wrapped;
	}

	/**
	 * SIG-based UUIDs lose the suffix and their leading zeros, so
	 * "00002a37-0000-1000-8000-00805f9b34fb" becomes "2A37". Other dashed UUIDs come back
	 * upper-cased, and undashed ones are returned exactly as given.
	 */
	static String shortenUUID(String uuid) {
		final String ucUUID = uuid.toUpperCase();
	    if (ucUUID.endsWith(SIG_UUID_SUFFIX)) {
	        return ucUUID.substring(0, ucUUID.lastIndexOf(SIG_UUID_SUFFIX)).replaceFirst("^0+", "");
	    } else if (ucUUID.contains("-")) {
	        return ucUUID;
	    }

	    return uuid;
	}

	@Override
	public BluetoothLEDevice getDevice() {
		return device.getWrapped();
	}

	BtleDeviceImpl device() {
		return device;
	}

	@Override
	public GattCharacteristic[] getCharacteristics() {
		BtleGattCharacteristic[] characteristics = getChars();
		if (characteristics == null) {
			return null;
		}
        // A new array is built on each call, so callers cannot alter the cached characteristics.
        GattCharacteristic[] copy = new GattCharacteristic[characteristics.length];
        for (int i = 0; i < characteristics.length; i++) {
			copy[i] = characteristics[i].getWrapped();
		}
        return copy;
	}

	@Override
	public GattCharacteristic getCharacteristic(String uuid) {
		BtleGattCharacteristic[] characteristics = getChars();
		if (characteristics == null) {
			return null;
		}
		for (int i = 0; i < characteristics.length; i++) {
			// The match is case-insensitive and only the first match is returned;
			// getCharacteristicsUuid returns every match.
			if (characteristics[i].getUuid().equalsIgnoreCase(uuid)) {
				return characteristics[i].getWrapped();
			}
		}
		return null;
	}

	@Override
	public GattCharacteristic[] getCharacteristicsUuid(String uuid) {
		BtleGattCharacteristic[] characteristics = getChars();
		if (characteristics == null) {
			return null;
		}
		List<GattCharacteristic> matches = new ArrayList<GattCharacteristic>();
        for (int i = 0; i < characteristics.length; i++) {
            if (characteristics[i].getUuid().equalsIgnoreCase(uuid))
            {
                matches.add(characteristics[i].getWrapped());
            }
        }
        // No match gives an empty array, unlike the null returned when reading the characteristics
        // failed.
        return matches.toArray(new GattCharacteristic[matches.size()]);
	}

	@Override
	public GattService[] getIncludedServices() {
		return null;
	}

	@Override
	public int getInstanceId() {
		return instanceId;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public String getUuid() {
		return uuid;
	}

	@Override
	public String getAssignedName() {
		return null;
	}

	private BtleGattCharacteristic[] convertCharacteristics(List<BluetoothGattCharacteristic> chars)
	{
		BtleGattCharacteristic[] gattCharasteristics = new BtleGattCharacteristic[chars.size()];
		for (int i = 0; i < chars.size(); i++)
		{
			// Each characteristic constructor parses flags and may attach a notification callback,
			// so these driver calls all happen here on the first lookup.
			gattCharasteristics[i] = new BtleGattCharacteristic(this, chars.get(i));
		}
		return gattCharasteristics;
	}
}
