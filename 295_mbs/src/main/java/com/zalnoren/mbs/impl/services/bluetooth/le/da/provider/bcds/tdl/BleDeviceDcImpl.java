/*
 * Exposes a BLE device's connection state as the "deviceState" property and offers "connect" and
 * "disconnect" operations on it. setDeviceSpi stores the device, maps its current state number to
 * a BleDeviceState and records its service UUIDs as an attribute. connectedStateChanged handles
 * later state updates, and each mapped state is announced through propertyChanged. connect pairs
 * the device and disconnect closes its GATT connection, both turning GattException into
 * IOException. setDeviceSpi must run before connect, disconnect or connectedStateChanged,
 * otherwise checkHomeDevice throws IllegalStateException.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.da.provider.bcds.tdl;

import com.zalnoren.mbs.services.bluetooth.le.da.hdm.adapter.api.BleDeviceSpi;
import com.zalnoren.mbs.services.bluetooth.le.da.items.BleDevice;
import com.zalnoren.mbs.services.btle.BluetoothLEDevice;
import com.zalnoren.mbs.services.btle.GattException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Device class implementation for {@link BleDevice} object. */
public class BleDeviceDcImpl extends AbstractItem implements BleDevice {
	
	private static final Logger LOG = LoggerFactory.getLogger( BleDeviceDcImpl.class );
	
	private static final String[] PROPERTIES = {
		"deviceState"
	};
	
	private static final String[] OPERATIONS = {
		"connect",
		"disconnect"
	};
	
	/** Current BLE state. */
	private BleDeviceState bleState = BleDeviceState.DISCONNECTED;
	
	/** Initial attributes. */
	private final HashMap<String, Object> attributes = new HashMap<String, Object>();
	
	public BleDeviceDcImpl() {
		// No service UUID or name is given, so getServiceUuid and getServiceAssignedName return
		// null for this item.
		super( BleDevice.class.getName(), PROPERTIES, OPERATIONS, null, null );
	}
	
	/**
	 * Changes the device state regarding its connected state.
	 * @param state new device current state expressed as a number (@see {@link BluetoothLEDevice#getState()}.
	 */
	void connectedStateChanged( int state ) {
		checkHomeDevice();
		state2Mode( state );
	}
	
	/**
	 * Translates {@link BleDeviceSpi#getBluetoothLeDevice()} state numbers to {@link BleDevice}.
	 * @param state to be translated
	 */
	private void state2Mode( int state ) {
		// Only numbers 1 to 5 have a case; any other value, such as 0, leaves bleState as it was,
		// and the event below then repeats that previous state.
		switch( state ) {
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
		LOG.debug( "BLE device state changed to {} (from state {}) for device {}", bleState, state, hd.getUID() );
	    // The event reaches listeners only when the device has a HomeDeviceAdminSpi; otherwise
	    // only the field changes.
	    propertyChanged( "deviceState", bleState );
	}
	
	/** @see com.zalnoren.mbs.services.bluetooth.le.da.items.BleDevice#getDeviceState() */
	public BleDeviceState getDeviceState() {
		return bleState;
	}
	
	/** @see com.zalnoren.mbs.impl.services.bluetooth.le.da.provider.bcds.tdl.AbstractItem#setDeviceSpi(com.zalnoren.mbs.services.bluetooth.le.da.hdm.adapter.api.BleDeviceSpi)  */
	public void setDeviceSpi(BleDeviceSpi customHomeDevice) {
		super.setDeviceSpi(customHomeDevice);
		// Reading the state right away lets getDeviceState match the device before any change
		// callback arrives.
		state2Mode( customHomeDevice.getBluetoothLeDevice().getState() );
		BluetoothLEDevice device = hd.getBluetoothLeDevice();
		String[] uuids = device.getUuids();
		// The attribute is only written for a non-empty array, so calling this again with no UUIDs
		// keeps any earlier entry.
		if( uuids != null && uuids.length > 0 ) {
			attributes.put( "bluetooth.le.service.uuid.array", uuids );
		}
	}
	
	/** @see #attributes */
	public Map<String, ?> getAttributes() {
		return attributes;
	}
	
	/** @see com.zalnoren.mbs.services.bluetooth.le.da.items.BleDevice#connect() */
	public void connect() throws IOException {
		checkHomeDevice();
		BluetoothLEDevice bleDevice = hd.getBluetoothLeDevice();
		try {
			LOG.debug( "Pairing BLE device {}", bleDevice.getAddress() );
			// Connecting is done by pairing the device.
			bleDevice.pair();
		} catch( GattException be ) {
			LOG.error( "Cannot connect BLE device {}", bleDevice.getAddress(), be );
			// The message adds the cause's message when there is one, else an empty string.
			throw new IOException( "Cannot connect BLE device! " + be.getMessage() + " "
					+ ((be.getCause() != null) ? be.getCause().getMessage() : ""), be );
		}
	}
	
	/** @see com.zalnoren.mbs.services.bluetooth.le.da.items.BleDevice#disconnect() */
	public void disconnect() throws IOException {
		checkHomeDevice();
		BluetoothLEDevice bleDevice = hd.getBluetoothLeDevice();
		try {
			LOG.debug( "Disconnecting BLE device {}", bleDevice.getAddress() );
			bleDevice.disconnectGatt();
		} catch( GattException be ) {
			LOG.error( "Cannot disconnect BLE device {}", bleDevice.getAddress(), be );
			throw new IOException( "Cannot disconnect BLE device! " + be.getMessage() + " " 
					+ ((be.getCause()	!= null) ? be.getCause().getMessage() : ""), be );
		}
	}

}
