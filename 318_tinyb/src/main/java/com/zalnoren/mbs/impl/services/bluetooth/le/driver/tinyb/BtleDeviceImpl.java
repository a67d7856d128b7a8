/*
 * Wraps one device object from the JSON-based Bluetooth layer as a BluetoothLEDevice, caching its
 * address and advertising properties at construction and keeping them current from notifications
 * delivered to run. A single int state, guarded by stateLock inside changeState, holds the values
 * 1 to 5 named by dumpState. pair, connectGatt and disconnectGatt move the state through
 * CONNECTING or DISCONNECTING, and each real change is posted to the event dispatcher. GATT
 * services are read lazily through readServices and cached until a resolved notification forces a
 * fresh read, while getWrapped hands out a security-wrapped view when an access controller is
 * present.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb;

import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothDevice;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothEvent;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothException;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothGattService;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothNotification;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.processor.AuthenticationEventImpl;
import com.zalnoren.mbs.services.btle.BluetoothLEController;
import com.zalnoren.mbs.services.btle.BluetoothLEDevice;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.util.security.SecurityDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("nls")
public class BtleDeviceImpl implements BluetoothLEDevice, BluetoothNotification<BluetoothEvent<Object>> {

	final static Logger LOG = LoggerFactory.getLogger(BtleDeviceImpl.class);

	private final BluetoothLEController controller;

	private BtleEventDispatcher eventDispatcher;

	//the wrapped tinyb device object
	private BluetoothDevice device;

	//the gatt services of this device
	private GattService[] gattServices;

	// 1. address
	private String address;

	// 2. addrType(String) (e.g. "public" / "random")
	private String addrType;

	// 3. isConnectable
	private boolean isConnectable;

	// 4. rssi
	private int rssi;

	private String alias;

	// 6. transmissionPower
	private short transmissionPower;

	// 7. manufacturerData
	private Map<Integer, byte[]> manufacturerData;

	// 8. advertisingFlags
	private byte[] advertisingFlags;

	// 9. advertisingData
	private Map<Short, byte[]> advertisingData;

	// 10. serviceData
	private Map<String, byte[]> serviceData;

	// 11. uuids
	private String[] uuids;

	private int state;

	private final Lock stateLock = new ReentrantLock();

	private boolean readServices = true;

	private BluetoothLEDevice dev;

	/**
	 * Snapshots the device's properties once, so later changes reach these fields only through
	 * run. Notifications are enabled last, after every field is set, and a failure there is only
	 * logged.
	 */
	public BtleDeviceImpl(BluetoothDevice device, BluetoothLEController controller) {
		this.controller = controller;
		this.eventDispatcher = Activator.getEventDispatcher();
		this.device = device;
		this.address = device.getAddress();
		this.addrType = device.getAddressType();
		// A device already connected at creation starts in state 4 (CONNECTED), and any other
		// device starts in state 1 (DISCONNECTED).
		this.state = device.getConnected() ? 4 : 1;
		this.dev = this;
		// When an access controller is set, callers reach this object through the proxy returned
		// by getWrapped, while events are still posted with the raw this.
		if (Activator.acc != null) {
			dev = SecurityDelegate.wrap(BluetoothLEDevice.class, dev, Activator.acc, Activator.bc);
		}
		this.rssi = device.getRSSI();
		this.alias = device.getAlias();
		this.transmissionPower = device.getTxPower();
		this.manufacturerData = device.getManufacturerData();
		this.serviceData = device.getServiceData();
		this.advertisingData = device.getAdvertisingData();
		this.advertisingFlags = device.getAdvertisingFlags();
		this.uuids = device.getUUIDs();
		try {
			device.enableNotifications(this);
		} catch (BluetoothException e) {
			LOG.error("Could not enable notifications for device {}", address, e);
		}
	}

	BluetoothLEDevice getWrapped() {
		return this.dev;
	}

	@Override
	public String getAddress() {
		return this.address;
	}

	/**
	 * "public" gives 0, "random" gives 1 and any other string gives -1.
	 */
	public int getAddrType() {
		return addrTypeToInt(addrType);
	}

	public boolean isConnectable() {
		return isConnectable;
	}

	public String getAddrTypeString() {
		return this.addrType;
	}

	@Override
	public String getName() {
		// The name is read live from the device rather than cached, and any exception is logged at
		// debug level and turned into an empty string.
		try {
			return this.device.getName();
		} catch (Exception exc) {
			LOG.debug("Error reading the name property for {}", address, exc);
			return "";
		}
	}

	public int getRssi() {
		return rssi;
	}

	@Override
	public BluetoothLEController getController() {
		return this.controller;
	}

	/**
	 * Does nothing when already connected. The state goes to CONNECTING and falls back to
	 * DISCONNECTED if pairing returns false or throws; on success it stays at 3 until run receives
	 * a later notification.
	 */
	public void pair() throws GattException {
		if (!isConnected()) {
			changeState(3);
			boolean success = false;
			try {
				success = this.device.pair();
				if (!success) {
					throw new GattException("Error pairing device " + this.address + "! ");
				}
			} catch (BluetoothException ex) {
				throw new GattException("Error pairing device " + this.address + "! ", ex);
			} finally {
				if (!success) {
					changeState(1);
				}
			}
		}
	}

	/**
	 * Follows the same pattern as pair: on success the state is left at CONNECTING (3), and only
	 * run moves it on, to 5 on a connected notification or to 4 once services resolve.
	 */
	public void connectGatt() throws GattException {
		if (!isConnected()) {
			changeState(3);
			boolean success = false;
			try {
				this.device.connect();
				success = true;
			} catch (BluetoothException ex) {
				throw new GattException("Error connecting to device " + this.address + "! ", ex);
			} finally {
				if (!success) {
					changeState(1);
				}
			}
		}
	}

	public void connectGatt(int secLevel) throws GattException {
		// no way to set security level
		connectGatt();
	}

	@Override
	public void disconnectGatt() throws GattException {
		// Acts only when connected or still CONNECTING, yet the finally block forces DISCONNECTED
		// in every case, including when nothing was done or disconnect throws.
		try {
			if (isConnected() || this.state == 3) {
				changeState(2);
				this.device.disconnect();
			}
		} catch (BluetoothException ex) {
			throw new GattException("Error disconnecting device " + this.address + "!", ex);
		} finally {
			changeState(1);
		}
	}

	@Override
	public boolean isConnected() {
		// Both sides must agree: the local state must not be DISCONNECTED or DISCONNECTING, and
		// the device must report connected, so a device in CONNECTING (3) or INITIALIZING (5)
		// counts as connected when the device says so.
		return this.state != 1 && this.state != 2 && device.getConnected();
	}

	public int getState() {
		return this.state;
	}

	public GattService[] getServices() {
		// Returns a copy of the cached array so callers cannot overwrite the cache, or null if
		// services have never been read successfully.
		GattService[] gattServices = readServices();
		if (gattServices == null) {
			return null;
		}
		GattService[] copy = new GattService[gattServices.length];
		System.arraycopy(gattServices, 0, copy, 0, gattServices.length);
		return copy;
	}

	public GattService getService(String uuid) {
		GattService[] gattServices = readServices();
		if (gattServices == null) {
			return null;
		}
		// The match ignores case, and when one UUID has several instances the first in device
		// order wins.
		for (int i = 0; i < gattServices.length; i++) {
			if (gattServices[i].getUuid().equalsIgnoreCase(uuid)) {
				return gattServices[i];
			}
		}
		return null;
	}

	public GattService[] getServicesUuid(String uuid) {
		GattService[] gattServices = readServices();
		if (gattServices == null) {
			return null;
		}
		List<GattService> matches = new ArrayList<GattService>();
		for (int i = 0; i < gattServices.length; i++) {
			if (gattServices[i].getUuid().equalsIgnoreCase(uuid)) {
				matches.add(gattServices[i]);
			}
		}
		// An empty match list yields null, not an empty array.
		return matches.size() == 0 ? null : matches.toArray(new GattService[matches.size()]);
	}

	public String getAlias() {
		return this.alias;
	}

	public short getTransmissionPower() {
		return this.transmissionPower;
	}

	public byte[] getAdvertisingFlags() {
		return this.advertisingFlags;
	}

	public Map<Short, byte[]> getAdvertisingData() {
		// The map getters return a new map holding the same byte arrays, whereas
		// getAdvertisingFlags and getUuids return the field itself.
		return this.advertisingData != null ? new HashMap<Short, byte[]>(this.advertisingData) : null;
	}

	public Map<Integer, byte[]> getManufacturerData() {
		return this.manufacturerData != null ? new HashMap<>(this.manufacturerData) : null;
	}

	public Map<String, byte[]> getServiceData() {
		return this.serviceData != null ? new HashMap<>(this.serviceData) : null;
	}

	public String[] getUuids() {
		return this.uuids;
	}

	static final String dumpState(int state) {
		switch (state) {
		case 4:
			return "CONNECTED";
		case 3:
			return "CONNECTING";
		case 2:
			return "DISCONNECTING";
		case 1:
			return "DISCONNECTED";
		case 5:
			return "INITIALIZING";
		default:
			return "Invalid(" + state + ")";
		}
	}

	/**
	 * An event is posted only for a real change, and only after the lock is released, so listeners
	 * never run while it is held; passing the current state sends nothing.
	 */
	private void changeState(int newState) {
		boolean event = false;
		this.stateLock.lock();
		try {
			if (this.state != newState) {
				this.state = newState;
				event = true;
			}
		} finally {
			this.stateLock.unlock();
			if (event) {
				Activator.eventDispatcher.postDeviceStateEvent(this, newState);
			}
		}
	}

	private int addrTypeToInt(String addrType) {
		switch (addrType) {
		case "public":
			return 0;
		case "random":
			return 1;
		default:
			return -1;
		}
	}

	/**
	 * Rebuilds only while the flag is true, and on success caches the array and clears the flag. A
	 * BluetoothException leaves the flag set, so the next call retries and meanwhile returns the
	 * previous cache, or null the first time.
	 */
	GattService[] readServices() {
		if (readServices) {
			try {
				List<BluetoothGattService> servs = this.device.getServices();
				GattService[] gattServices = new GattService[servs.size()];
				BtleGattService[] services = new BtleGattService[servs.size()];
				for (int i = 0; i < servs.size(); i++) {
					// Instance ids count repeats of a UUID in order, so three services sharing one
					// UUID get 0, 1 and 2.
					int instanceId = checkInstanceId(gattServices, servs.get(i).getUUID());
					services[i] = new BtleGattService(this, servs.get(i), instanceId);
					// The cache holds whatever Activator.getServiceInstance returns for the
					// wrapped service, not the BtleGattService itself.
					gattServices[i] = Activator.getServiceInstance(services[i].getWrapped());
				}
				this.gattServices = gattServices;
				readServices = false;
			} catch (BluetoothException e) {
				LOG.error("Could not get the services from device {}", device.getAddress(), e);
			}
		}
		return this.gattServices;
	}

	private int checkInstanceId(GattService[] gattServices, String uuid) {
		// Scans backwards over the slots filled so far, since later slots are still null, and
		// returns the last matching id plus one; this comparison is case-sensitive.
		for (int i = gattServices.length - 1; i >= 0; i--) {
			if (gattServices[i] != null && gattServices[i].getUuid().equals(uuid)) {
				return gattServices[i].getInstanceId() + 1;
			}
		}
		return 0;
	}

	/**
	 * Disconnects first and then asks the device to remove itself. A failure at either step is
	 * only logged, and the removed event is posted regardless.
	 */
	void remove() {
		try {
			if (this.isConnected()) {
				disconnectGatt();
			}
		} catch (GattException e) {
			LOG.warn("Failed to disconnect {} ", this.device.getName(), e);
		}
		boolean removed = false;
		try {
			removed = this.device.remove();
		} catch (Exception exc) {
			LOG.debug("Error removing device {}", address, exc);
		}
		if (!removed) {
			LOG.debug("Device remove returned false: {}", address);
		}
		eventDispatcher.postDeviceRemovedEvent(this);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("BtleDevice[");
		sb.append(this.address).append(' ').append(this.alias).append(']');
		return sb.toString();
	}

	@Override
	public void run(BluetoothEvent<Object> event) {
		// Dispatches on the numeric event type and ignores types not listed. Each branch updates
		// the cached field before posting, so listeners that call the getters see the new value.
		if (event.getType() == 40) {
			// true moves the state to INITIALIZING (5) and false to DISCONNECTED; CONNECTED is
			// reached only through the resolved branch below.
			changeState(((Boolean) event.getValue()).booleanValue() ? 5 : 1);
		} else if (event.getType() == 43) {
			Boolean resolved = (Boolean) event.getValue();
			// A false value is ignored. Otherwise the flag is reset to force a fresh service read,
			// each service is announced, and only then is the state set to CONNECTED.
			if (resolved) {
				readServices = true;
				GattService[] gattServices = this.readServices();
				if (gattServices != null) {
					for (GattService service : gattServices) {
						eventDispatcher.postDeviceServiceResolvedEvent(this, service);
					}
				}
				changeState(4);
			}
		} else if (event.getType() == 38) {
			Short rssiValue = (Short) event.getValue();
			rssi = rssiValue.shortValue();
			eventDispatcher.postDeviceRSSIChangedEvent(this, rssiValue);
		} else if (event.getType() == 34) {
			this.alias = (String) event.getValue();
			eventDispatcher.postDeviceAliasChangedEvent(this);
		} else if (event.getType() == 39) {
			Short txPowerValue = (Short) event.getValue();
			this.transmissionPower = txPowerValue;
			eventDispatcher.postDeviceTxPowerChangedEvent(this, txPowerValue);
		} else if (event.getType() == 41) {
			this.manufacturerData = (Map<Integer, byte[]>) event.getValue();
			eventDispatcher.postDeviceManufacturerDataChangedEvent(this, this.manufacturerData);
		} else if (event.getType() == 42) {
			this.serviceData = (Map<String, byte[]>) event.getValue();
			eventDispatcher.postDeviceServiceDataChangedEvent(this, this.serviceData);
		} else if (event.getType() == 32) {
			this.advertisingData = (Map<Short, byte[]>) event.getValue();
			eventDispatcher.postDeviceAdvertisingDataChangedEvent(this, this.advertisingData);
		} else if (event.getType() == 33) {
			this.advertisingFlags = (byte[]) event.getValue();
			eventDispatcher.postDeviceAdvertisingflagsChangedEvent(this, this.advertisingFlags);
		} else if (event.getType() == 44) {
			eventDispatcher.postAuthenticationEvent(this, (AuthenticationEventImpl) event.getValue());
		}
	}
}
