/*
 * Device class item for a whole BLE device, exposing a deviceState property and connect and
 * disconnect operations. setDeviceSpi binds the device, reads its current numeric state and caches
 * its advertised service UUIDs in attributes. After that, connectedStateChanged updates the state
 * as the link changes, and each update is reported through propertyChanged. connect pairs the
 * device and disconnect closes its GATT connection; both wrap a GattException in an IOException.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.da.provider.bcds.scd;

import com.zalnoren.mbs.services.bluetooth.le.da.hdm.adapter.api.BleDeviceSpi;
import com.zalnoren.mbs.services.bluetooth.le.da.items.BleDevice;
import com.zalnoren.mbs.services.btle.BluetoothLEDevice;
import com.zalnoren.mbs.services.btle.GattException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bluetooth LE device device class implementation
 */
public class BleDeviceDcImpl extends AbstractItem implements BleDevice{
	private static final Logger LOG = LoggerFactory.getLogger(BleDeviceDcImpl.class);

	private static final String[] PROPERTIES = { "deviceState" };

	private static final String[] OPERATIONS = { "connect", "disconnect" };

	/**
	 * Stays DISCONNECTED until setDeviceSpi reads the real device state.
	 */
	private BleDeviceState bleState = BleDeviceState.DISCONNECTED;
	/**
	 * getAttributes returns this map itself, so callers see entries added later.
	 */
	private final HashMap<String, Object> attributes = new HashMap<String, Object>();

	public BleDeviceDcImpl() {
		// Passes null for the service UUID and name because this item stands for the device rather
		// than for one GATT service.
		super(BleDevice.class.getName(), PROPERTIES, OPERATIONS, null, null);
	}

	
	/**
	 * Invoked on connection state update.
	 * @param state
	 */
	void connectedStateChanged(int state) {
		// state2Mode dereferences hd for logging and reporting, so the device must be bound first.
		checkHomeDevice();
		state2Mode(state);
	}

	/**
	 * Maps the BLE device state to the device class state and reports the property change.
	 * Unknown states keep the current value.
	 */
	private void state2Mode(int state) {
		// For example, state 4 sets CONNECTED. The change is reported after the switch even when
		// the value is unchanged, so listeners can receive repeated values.
		switch (state) {
		case 1:
			bleState = BleDeviceState.DISCONNECTED;
			break;
		case 2:
			bleState = BleDeviceState.DISCONNECTING;
			break;
		case 3:
			bleState = BleDeviceState.CONNECTING;
			break;
		case 4:
			bleState = BleDeviceState.CONNECTED;
			break;
		case 5:
			bleState = BleDeviceState.INITIALIZING;
			break;
		default:
			break;
		}
		LOG.debug("BLE device state changed to {} (from state {}) for device {}", bleState, state, hd.getUID());
		propertyChanged(PROPERTIES[0], bleState);
	}

	@Override
	public Map<String, ?> getAttributes() {
		return attributes;
	}

	@Override
	public BleDeviceState getDeviceState() {
		return bleState;
	}

	@Override
	public void setDeviceSpi(BleDeviceSpi customHomeDevice) {
		super.setDeviceSpi(customHomeDevice);
		// super.setDeviceSpi must run first because state2Mode uses hd to log and to report the
		// change.
		state2Mode(customHomeDevice.getBluetoothLeDevice().getState());
		BluetoothLEDevice device = hd.getBluetoothLeDevice();
		String[] uuids = device.getUuids();
		// The attribute is added only when at least one UUID is reported, and the map is never
		// cleared, so a later binding without UUIDs keeps an earlier array.
		if (uuids != null && uuids.length > 0) {
			attributes.put("bluetooth.le.service.uuid.array", uuids);
		}
	}

	@Override
	public void connect() throws IOException {
		checkHomeDevice();
		BluetoothLEDevice bleDevice = hd.getBluetoothLeDevice();
		try {
			LOG.debug("Pairing BLE device {}", bleDevice.getAddress());
			// Connecting is done by pairing the device.
			bleDevice.pair();
		} catch (GattException be) {
			LOG.error("Cannot connect BLE device {}", bleDevice.getAddress(), be);
			// Appends the cause's message when one exists and an empty string otherwise, and keeps
			// the GattException as the cause.
			throw new IOException("Cannot connect BLE device! " + be.getMessage() + " " + (be.getCause() != null ? be.getCause().getMessage() : ""), be);
		}
	}


	@Override
	public void disconnect() throws IOException {
		checkHomeDevice();
		BluetoothLEDevice bleDevice = hd.getBluetoothLeDevice();
		try {
			LOG.debug("Disconnecting BLE device {}", bleDevice.getAddress());
			bleDevice.disconnectGatt();
		} catch (GattException be) {
			LOG.error("Cannot disconnect BLE device {}", bleDevice.getAddress(), be);
			throw new IOException("Cannot disconnect BLE device! " + be.getMessage() + " " + (be.getCause() != null ? be.getCause().getMessage() : ""), be);
		}
	}
}
