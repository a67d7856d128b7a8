/*
 * Wraps one driver descriptor for the BtleGattCharacteristic that creates it during lazy
 * descriptor conversion. The constructor shortens the UUID, derives a numeric type from it by hex
 * parsing, and picks the object handed out: itself, or a SecurityDelegate proxy when Activator.acc
 * is set. Reads and writes first check the device connection and wrap any driver failure in
 * GattException.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb;

import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothGattDescriptor;
import com.zalnoren.mbs.services.btle.BluetoothLEDevice;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattDescriptor;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.util.security.SecurityDelegate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BtleGattDescriptor implements GattDescriptor {

	static final Logger LOG = LoggerFactory.getLogger(BtleGattDescriptor.class);

	/**
	 * These are the two ends of the 128-bit SIG base form; getShortUUID keeps only the text
	 * between them.
	 */
	static final String UUID16_PREFIX = "0000";
	static final String UUID16_SUFFIX = "-0000-1000-8000-00805F9B34FB";

	BluetoothGattDescriptor descriptor;
	private String uuid;
	private int type;
	private BtleGattCharacteristic characteristic;
	private BtleDeviceImpl device;
	private GattDescriptor wrapped;

	public BtleGattDescriptor(BtleGattCharacteristic characteristic, BluetoothGattDescriptor descriptor) {
		this.descriptor = descriptor;
		uuid = BtleGattService.shortenUUID(descriptor.getUUID());
		this.characteristic = characteristic;
		this.device = characteristic.device();
		int t = parseDescriptorType(uuid);
		// Non-hex UUIDs (e.g. vendor-specific 128-bit ones) keep the type -1.
		if (t == -1) {
			LOG.debug("Cannot parse descriptor type: '{}'", uuid);
		}
		type = t;
		wrapped = this;
		if (Activator.acc != null) {
			wrapped = SecurityDelegate.wrap(GattDescriptor.class, wrapped, Activator.acc,
					Activator.bc);
		}

	}

	GattDescriptor getWrapped() {
		return wrapped;
	}

	@Override
	public GattCharacteristic getCharacteristic() {
		return characteristic.getWrapped();
	}

	@Override
	public BluetoothLEDevice getDevice() {
		return device.getWrapped();
	}

	@Override
	public String getUuid() {
		return uuid;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public String getAssignedName() {
		return null;
	}

	@Override
	public byte[] getValue() throws GattException {
		// The connection is checked before any driver call; a failed check throws with the device
		// address instead.
		if (!isConnected()) {
			throw new GattException("Device " + device.getAddress() + " is not connected!");
		}
        try
        {
			return descriptor.readValue();
		}
        catch (Exception exc)
        {
			throw new GattException("Error reading descriptor value for " + uuid + " : " + exc.getMessage(), exc);
		}
	}

	@Override
	public void writeValue(byte[] value) throws GattException
	{
		if (!isConnected()) {
			throw new GattException("Device " + device.getAddress() + " is not connected!");
		}
        try
        {
			descriptor.writeValue(value);
		}
        catch (Exception exc)
        {
			throw new GattException("Error writing descriptor value for " + uuid + " : " + exc.getMessage(), exc);
		}
	}

	/**
	 * The UUID is upper-cased before trimming, so the suffix test and the hex parse see one case.
	 * For example, "2902" parses as 0x2902 = 10498.
	 */
	private int parseDescriptorType(String uuid) {
		String u = getShortUUID(uuid.toUpperCase());
		try {
			int t = Integer.parseInt(u, 16);
			return t;
		} catch (NumberFormatException ne) {
			// -1 is reserved for failure; the constructor keeps it as the type.
			return -1;
		}
	}

	private String getShortUUID(String uuid) {
		// Both the "0000" prefix and the SIG suffix must be present; any other input, including
		// null, comes back unchanged.
		if (uuid != null && uuid.startsWith(UUID16_PREFIX) && uuid.toUpperCase().endsWith(UUID16_SUFFIX)) {
			return uuid.substring(UUID16_PREFIX.length(), uuid.length() - UUID16_SUFFIX.length());
		}
		return uuid;
	}

	/**
	 * Any exception from the device check means disconnected, so getValue and writeValue throw
	 * "not connected" rather than that exception.
	 */
	private boolean isConnected() {
		try {
			return device.isConnected();
		} catch (Exception exc) {
			LOG.debug("Exception calling isConnected for {}", device, exc);
			return false;
		}
	}
}
