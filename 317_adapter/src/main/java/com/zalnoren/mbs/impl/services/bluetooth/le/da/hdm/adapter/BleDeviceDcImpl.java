/*
 * Device class object that publishes one BLE device's connection state as the deviceState property
 * and offers connect and disconnect, which call the device's GATT connect and disconnect. The
 * state is read from the BluetoothLEDevice when setDeviceSpi runs and then updated by
 * connectedStateChanged, each time pushed to the home device as a property change.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.da.hdm.adapter;

import com.zalnoren.mbs.services.bluetooth.le.da.hdm.adapter.api.BleDeviceSpi;
import com.zalnoren.mbs.services.bluetooth.le.da.items.BleDevice;
import com.zalnoren.mbs.services.btle.BluetoothLEDevice;
import com.zalnoren.mbs.services.btle.GattException;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link BleDevice}.
 */
public class BleDeviceDcImpl extends DeviceClassObjectSpiImpl implements BleDevice {
	
	private static final Logger LOG = LoggerFactory.getLogger(BleDeviceDcImpl.class);
	
	private static final String[] PROPERTIES = new String[] {
		"deviceState"
	};
	
	private static final String[] OPERATIONS = new String[] {
		"connect", "disconnect"
	};
	

	private BleDeviceState bleState = BleDeviceState.DISCONNECTED;
	/**
	 * Filled by setDeviceSpi and returned directly by getAttributes.
	 */
	private HashMap<String, Object> attributes = new HashMap<String, Object>();
	
	
	public BleDeviceDcImpl() {
		super(BleDevice.class.getName(), PROPERTIES, OPERATIONS, null);
	}

	void connectedStateChanged(int state) {
		// Fails with IllegalStateException when no home device is attached, before state2Mode uses
		// it for logging.
		checkHomeDevice();
		state2Mode(state);
	}
	
	// Maps the BLE device connection state to the item's device state
	private void state2Mode(int state) {
		// Codes 1 to 5 map to DISCONNECTED, DISCONNECTING, CONNECTING, CONNECTED and INITIALIZING;
		// any other code leaves bleState unchanged, yet the event below still fires. For example,
		// state 4 sends deviceState=CONNECTED.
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
		}
		LOG.debug("BLE device state changed to {} (from state {}) for device {}", bleState, state, this.hd.getUID());
		// Fire the propertyChanged event.
		propertyChanged(PROPERTIES[0], bleState);
	}

	@Override
	public String getServiceUuid() {
		return "BleDevice";
	}
	
	public String getServiceAssignedName() {
		return "BleDevice Item";
	}
	

	@Override
	public Map<String, ?> getAttributes() {
		return attributes;
	}
	
	// ================================================
	// BleDevice methods
	// ================================================
	public BleDeviceState getDeviceState() {
		return bleState;
	}
	

	@Override
	public void setDeviceSpi(BleDeviceSpi customHomeDevice) {
		// The home device must be attached first, because state2Mode logs its UID and fires a
		// property change through it.
		super.setCustomHomeDeviceSpi(customHomeDevice);
		state2Mode(customHomeDevice.getBluetoothLeDevice().getState());	
		
		BluetoothLEDevice device = customHomeDevice.getBluetoothLeDevice();
		String [] uuids = device.getUuids();
		// Only a non-empty UUID array is recorded, as one Arrays.toString text; otherwise the
		// attribute stays absent.
		if(uuids != null && uuids.length > 0){
			attributes.put("bluetooth.le.service.uuid.array", Arrays.toString(uuids));	
		}
	}
	
	public void connect() throws IOException {
		checkHomeDevice();
		BluetoothLEDevice bleDevice = hd.getBluetoothLeDevice();
		try {
			LOG.debug("Connecting BLE device {}", bleDevice.getAddress());
			bleDevice.connectGatt();
		} catch (GattException be) {
			LOG.error("Cannot connect BLE device {}", bleDevice.getAddress(), be);
			// The IOException text holds the GATT error's message and its cause's message, or an
			// empty string without a cause, and keeps the GattException as its cause.
			throw new IOException("Cannot connect BLE device! "+ be.getMessage() +" "+ (be.getCause() != null ? be.getCause().getMessage() : ""),
					be);
		}
	}
	
	public void disconnect() throws IOException {
		checkHomeDevice();
		BluetoothLEDevice bleDevice = hd.getBluetoothLeDevice();
		try {
			LOG.debug("Disconnecting BLE device {}", bleDevice.getAddress());
			bleDevice.disconnectGatt();
		} catch (GattException be) {
			LOG.error("Cannot disconnect BLE device {}", bleDevice.getAddress(), be);
			throw new IOException("Cannot disconnect BLE device! "+ be.getMessage() +" "+ (be.getCause() != null ? be.getCause().getMessage() : ""),
					be);
		}
	}
	
}
