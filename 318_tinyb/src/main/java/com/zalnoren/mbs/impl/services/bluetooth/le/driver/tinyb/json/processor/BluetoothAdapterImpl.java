/*
 * BluetoothAdapterImpl mirrors one Bluetooth adapter described by a JSON object and sends its
 * commands as JSON-RPC requests through the processor from BluetoothManagerImpl. Getters return
 * values cached by the constructor; only adapter-context notifications in eventReceived refresh
 * them, and setters just send setProperties requests. getDevices and getDiscoveryFilters post a
 * request with a nested callback, block until its responseReceived signals, then either throw its
 * error message or return what it parsed. The address-keyed devices map and the single listener
 * are both guarded by synch; the map is refilled by getDevices, changed by device added/removed
 * events, and used to route device-level events.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.processor;

import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothAdapter;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothDevice;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothEvent;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothException;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothNotification;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.EventHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts both as the public adapter and as the event handler that receives every adapter, device,
 * characteristic and descriptor event for this address.
 */
public class BluetoothAdapterImpl implements BluetoothAdapter, EventHandler {

	private static final Logger LOG = LoggerFactory.getLogger(BluetoothAdapterImpl.class);

	/**
	 * Only one listener at a time; eventReceived copies it under synch and calls it after leaving
	 * the lock.
	 */
	private BluetoothNotification<BluetoothEvent<Object>> notificationCallback;

	/**
	 * Guards devices and notificationCallback only; the cached property fields are written in
	 * eventReceived without it.
	 */
	private Object synch = new Object();

	private String address;
	private String name;
	private String interfaceName;

	/**
	 * Keyed by the string from BluetoothDeviceImpl.getAddress(), which is also the key device
	 * events carry in their params "address".
	 */
	private HashMap<String, BluetoothDeviceImpl> devices = new HashMap<String, BluetoothDeviceImpl>();
	private String alias;
	private String addressType;
	private long bluetoothClass;
	private boolean powered;
	private boolean discoverable;
	private boolean pairable;
	private long pairableTimeout;
	private long discoverableTimeout;
	private boolean discovering;
	private String[] uuids;
	private String modAlias;

	/**
	 * Every key read with getString, getLong or getBoolean is required, so a missing one makes
	 * org.json throw JSONException; only uuids and modalias are checked first.
	 */
	public BluetoothAdapterImpl(JSONObject adapterObject) {
		address = adapterObject.getString("address");
		addressType = adapterObject.getString("addressType");

		name = adapterObject.getString("name");
		alias = adapterObject.getString("alias");
		bluetoothClass = adapterObject.getLong("bluetoothClass");
		powered = adapterObject.getBoolean("powered");
		discoverable = adapterObject.getBoolean("discoverable");
		pairable = adapterObject.getBoolean("pairable");
		pairableTimeout = adapterObject.getLong("pairableTimeout");
		discoverableTimeout = adapterObject.getLong("discoverableTimeout");
		discovering = adapterObject.getBoolean("discovering");

		// uuids stays null both when the key is absent and when it holds JSON null.
		if (adapterObject.has("uuids") && !adapterObject.isNull("uuids")) {
			uuids = JSONUtils.jsonArrayToStringArray(adapterObject
					.getJSONArray("uuids"));
		}

		if (adapterObject.has("modalias")) {
			modAlias = adapterObject.getString("modalias");
		}

		interfaceName = adapterObject.getString("interfaceName");
	}

	@Override
	public void revive() throws BluetoothException {
		Collection<BluetoothDeviceImpl> deviceObjects = null;

		synchronized (synch) {
			if (devices == null) {
				return;
			}

			// copy so the devices can be revived outside the lock
			deviceObjects = new ArrayList<BluetoothDeviceImpl>(devices.values());
		}

		// A device whose revive throws BluetoothException ends the loop, so the devices after it
		// in the copied list are not revived.
		for (BluetoothDeviceImpl device : deviceObjects) {
			device.revive();
		}
	}

	/********** METHODS **********/
	@Override
	public boolean startDiscovery() throws BluetoothException {
		// Parameters carry context "adapter" and this adapter's address, which is how the remote
		// side picks the target.
		return JSONUtils.basicJSONCall(getJSONParams(), "startDiscovery");
	}

	@Override
	public boolean stopDiscovery() throws BluetoothException {
		return JSONUtils.basicJSONCall(getJSONParams(), "stopDiscovery");
	}

	@Override
	public List<BluetoothDevice> getDevices() throws BluetoothException {
		// The callback gets this adapter so each device it parses is bound to it and can route its
		// own events back.
		GetDevicesRemoteCallback remoteCallback = new GetDevicesRemoteCallback(this);

		JSONRPCProcessor jsonProcessor = BluetoothManagerImpl
				.getJSONProcessor();
		jsonProcessor.addClientRequest("getDevices", getJSONParams(),
				remoteCallback);

		try {
			// The wait ends once responseReceived sets notified and signals in its finally block,
			// which runs on success, on an error response and on a parse failure.
			remoteCallback.waitForNotification();
		} catch (InterruptedException e) {
			throw new BluetoothException(
					"Interrupted while waiting for response notification!", e);
		}

		String errorMessage;
		// An error object without a message leaves errorMessage null, so execution goes on with a
		// null device list; the map is then cleared and null is returned.
		if ((errorMessage = remoteCallback.getErrorMessage()) != null) {
			throw new BluetoothException(errorMessage);
		}

		List<BluetoothDevice> deviceList = remoteCallback.getDevices();

		synchronized (synch) {
			// The whole map is replaced with the newly parsed instances, so previously returned
			// device objects stop receiving routed events; devices that failed to parse are
			// dropped too.
			devices.clear();
			if (deviceList != null) {
				for (BluetoothDevice device : deviceList) {
					// The cast holds because GetDevicesRemoteCallback only adds
					// BluetoothDeviceImpl instances.
					devices.put(device.getAddress(),
							(BluetoothDeviceImpl) device);
				}
			}
		}

		return deviceList;
	}

	@Override
	public void setDiscoveryFilter(List<String> uuids,
			int rssi, int pathloss, int transportType, boolean duplicateData)
			throws BluetoothException {
		HashMap<String, Object> params = getJSONParams();

		params.put("uuids", uuids);
		params.put("rssi", rssi);
		params.put("pathloss", pathloss);
		params.put("transportType", transportType);
		params.put("duplicateData", duplicateData);

		JSONUtils.basicJSONCall(params, "setDiscoveryFilter");
	}

	@Override
	public String[] getDiscoveryFilters() throws BluetoothException {
		GetDiscoveryFiltersCallback remoteCallback = new GetDiscoveryFiltersCallback();

		JSONRPCProcessor jsonProcessor = BluetoothManagerImpl
				.getJSONProcessor();
		jsonProcessor.addClientRequest("getDiscoveryFilters", getJSONParams(),
				remoteCallback);

		try {
			remoteCallback.waitForNotification();
		} catch (InterruptedException e) {
			throw new BluetoothException(
					"Interrupted while waiting for response notification!", e);
		}

		String errorMessage;
		if ((errorMessage = remoteCallback.getErrorMessage()) != null) {
			throw new BluetoothException(errorMessage);
		}

		// Null when the response had neither "result" nor "error".
		return remoteCallback.getFilters();
	}

	/********** PROPERTIES **********/
	@Override
	public String getInterfaceName() {
		return interfaceName;
	}

	@Override
	public String getAddress() {
		return address;
	}

	@Override
	public String getAddressType() {
		return addressType;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public long getBluetoothClass() {
		return bluetoothClass;
	}

	@Override
	public boolean getPowered() {
		return powered;
	}

	@Override
	public boolean getDiscoverable() {
		return discoverable;
	}

	@Override
	public long getDiscoverableTimeout() {
		return discoverableTimeout;
	}

	@Override
	public boolean getPairable() {
		return pairable;
	}

	@Override
	public long getPairableTimeout() {
		return pairableTimeout;
	}

	@Override
	public String getModalias() {
		return modAlias;
	}

	@Override
	public String[] getUUIDs() {
		return uuids;
	}

	@Override
	public boolean getDiscovering() {
		return discovering;
	}

	/********** SETTERS **********/
	@Override
	public void setAlias(String value) throws BluetoothException {
		// Each setter sends setProperties with just one property key; the cached field changes
		// only when the matching adapter notification comes back.
		HashMap<String, Object> params = getJSONParams();

		params.put("alias", value);

		JSONUtils.basicJSONCall(params, "setProperties");
	}

	@Override
	public void setPowered(boolean value) throws BluetoothException {
		HashMap<String, Object> params = getJSONParams();

		params.put("powered", value);

		JSONUtils.basicJSONCall(params, "setProperties");
	}

	@Override
	public void setDiscoverable(boolean value) throws BluetoothException {
		HashMap<String, Object> params = getJSONParams();

		params.put("discoverable", value);

		JSONUtils.basicJSONCall(params, "setProperties");
	}

	@Override
	public void setDiscoverableTimout(long value) throws BluetoothException {
		HashMap<String, Object> params = getJSONParams();

		params.put("discoverableTimeout", value);

		JSONUtils.basicJSONCall(params, "setProperties");
	}

	@Override
	public void setPairable(boolean value) throws BluetoothException {
		HashMap<String, Object> params = getJSONParams();

		params.put("pairable", value);

		JSONUtils.basicJSONCall(params, "setProperties");
	}

	@Override
	public void setPairableTimeout(long value) throws BluetoothException {
		HashMap<String, Object> params = getJSONParams();

		params.put("pairableTimeout", value);

		JSONUtils.basicJSONCall(params, "setProperties");
	}

	@Override
	public void setIOCapabilities(String ioCapability)
			throws BluetoothException {
		HashMap<String, Object> params = getJSONParams();

		params.put("ioCapabilities", ioCapability);

		JSONUtils.basicJSONCall(params, "setProperties");
	}

	/********** NOTIFIABLE INTERFACE **********/
	@Override
	public void enableNotifications(
			BluetoothNotification<BluetoothEvent<Object>> callback)
			throws BluetoothException {
		synchronized (synch) {
			// Replaces any earlier listener instead of adding to it.
			notificationCallback = callback;
		}
	}

	@Override
	public void disableNotifications() throws BluetoothException {
		synchronized (synch) {
			notificationCallback = null;
		}
	}

	@Override
	public void eventReceived(JSONObject eventObject) {
		// A missing "params" or "context" throws JSONException, which this method does not catch.
		JSONObject paramsObject = eventObject.getJSONObject("params");

		String context = paramsObject.getString("context");

		if ("adapter".equals(context)) {
			// adapter event
			String method = eventObject.getString("method");

			if ("notification".equals(method)) {
				int type = -1;
				Object value = null;

				// property changes and device added / removed notifications
				if (paramsObject.has("alias")) {
					type = 2; // TODO enum
					alias = paramsObject.getString("alias");
					value = alias;
				} else if (paramsObject.has("powered")) {
					type = 4; // TODO enum
					powered = paramsObject.getBoolean("powered");
					value = powered;
				} else if (paramsObject.has("discoverable")) {
					type = 5; // TODO enum
					discoverable = paramsObject.getBoolean("discoverable");
					value = discoverable;
				} else if (paramsObject.has("discovering")) {
					type = 6; // TODO enum
					discovering = paramsObject.getBoolean("discovering");
					value = discovering;
				} else if (paramsObject.has("pairable")) {
					type = 7; // TODO enum
					pairable = paramsObject.getBoolean("pairable");
					value = pairable;
				} else if (paramsObject.has("device")) {
					// If parsing fails, type is 30 but value stays null, so the event is logged as
					// having no value and no listener is called.
					type = 30; // TODO enum
					try {
						BluetoothDeviceImpl device = new BluetoothDeviceImpl(
								this, paramsObject.getJSONObject("device"));

						synchronized (synch) {
							// putIfAbsent keeps the object already registered for this address,
							// and listeners receive that registered instance.
							BluetoothDeviceImpl existing = devices.putIfAbsent(
									device.getAddress(), device);

							value = existing != null ? existing : device;
						}
					} catch (BluetoothException e) {
						LOG.error(
								"Could not parse json device object from device added event {}",
								eventObject, e);
					}
				} else if (paramsObject.has("deviceRemoved")) {
					// Removal happens even with no listener set, and the event value is the
					// address string, not the device object.
					type = 31; // TODO enum
					value = paramsObject.getString("deviceRemoved");
					synchronized (synch) {
						devices.remove(value);
					}
				}

				// type stays -1 when none of the known keys is present.
				if (type == -1) {
					LOG.warn(
							"Could not find matching notification type of json event object: {}",
							eventObject);
				} else if (value == null) {
					LOG.warn(
							"Could not find matching notification value of json event object: {}",
							eventObject);
				} else {
					BluetoothNotification<BluetoothEvent<Object>> callback;
					// Taken under the lock but run after it is released, so the listener executes
					// on the caller's thread without synch held.
					synchronized (synch) {
						callback = notificationCallback;
					}

					if (callback != null) {
						BluetoothEvent<Object> bluetoothEvent = new BluetoothEvent<Object>(
								type, value);
						callback.run(bluetoothEvent);
					}
				}
			} else {
				LOG.warn(
						"Unknown method {} in json object with \"adapter\" context {}",
						method, eventObject);
			}
		} else if ("device".equals(context) || "characteristic".equals(context)
				|| "descriptor".equals(context)) {
			// Events for an address not in the map are dropped silently; contexts other than the
			// four handled here are ignored without logging.
			if (paramsObject.has("address")) {
				String address = paramsObject.getString("address");
				BluetoothDeviceImpl device = null;
				synchronized (synch) {
					device = devices.get(address);
				}

				if (device != null) {
					device.eventReceived(eventObject);
				}
			} else {
				LOG.warn(
						"Device notification without address parameter: {}",
						eventObject);
			}
		}
	}

	// private methods
	private HashMap<String, Object> getJSONParams() {
		// A new mutable map on each call, so callers can add their own keys without affecting
		// other requests.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("context", "adapter");
		params.put("address", address);

		return params;
	}

	/**
	 * Builds BluetoothDeviceImpl objects from a getDevices response and wakes the thread waiting
	 * in getDevices.
	 */
	static class GetDevicesRemoteCallback extends RemoteCallback {
		private BluetoothAdapterImpl adapter;
		private List<BluetoothDevice> deviceList;

		GetDevicesRemoteCallback(BluetoothAdapterImpl adapter) {
			this.adapter = adapter;
		}

		List<BluetoothDevice> getDevices() {
			return deviceList;
		}

		@Override
		public void responseReceived(JSONObject responseObject) {
			// Each device entry is parsed on its own: with three entries of which one is
			// malformed, the error is logged and the list holds two.
			try {
				if (responseObject != null) {
					if (responseObject.has("result")) {
						JSONArray result = responseObject
								.getJSONArray("result");

						int length = result.length();

						// deviceList stays null unless the response has "result".
						deviceList = new ArrayList<BluetoothDevice>(length);
						for (int i = 0; i < length; i++) {
							JSONObject jsonDevice = result.getJSONObject(i);

							try {
								BluetoothDeviceImpl device = new BluetoothDeviceImpl(
										adapter, jsonDevice);
								deviceList.add(device);
							} catch (JSONException | BluetoothException e) {
								LOG.error(
										"Error while parsing json device object {}",
										jsonDevice, e);
							}
						}
					} else if (responseObject.has("error")) {
						// errorMessage is inherited from RemoteCallback; a JSONException while
						// parsing also sets it, from the exception message.
						JSONObject error = responseObject.getJSONObject("error");

						this.errorMessage = error.has("message") ? error
								.getString("message") : null;
					}
				}
			} catch (JSONException jsonExc) {
				errorMessage = jsonExc.getMessage();
				LOG.error("Error while parsing response {}", responseObject,
						jsonExc);
			} finally {
				// The flag and signal are only set if the lock is obtained within
				// JSONRPCProcessor.LOCK_TIMEOUT milliseconds; otherwise nothing is signalled and
				// only an interruption is logged.
				try {
					if (lock.tryLock(JSONRPCProcessor.LOCK_TIMEOUT,
							TimeUnit.MILLISECONDS)) {
						try {
							notified = true;
							responseReceived.signalAll();
						} finally {
							lock.unlock();
						}
					}
				} catch (InterruptedException e) {
					LOG.error(
							"Could not obtain lock! Failed to process response: {}",
							responseObject, e);
				}
			}
		}
	}

	/**
	 * Same request, response and signal pattern as GetDevicesRemoteCallback, but the result is an
	 * array of filter strings.
	 */
	static class GetDiscoveryFiltersCallback extends RemoteCallback {

		private String[] filters;

		String[] getFilters() {
			return filters;
		}

		@Override
		public void responseReceived(JSONObject responseObject) {
			try {
				if (responseObject != null) {
					if (responseObject.has("result")) {
						JSONArray result = responseObject
								.getJSONArray("result");

						// The whole result array is converted at once, so one bad element fails
						// the entire response through the JSONException handler.
						filters = JSONUtils.jsonArrayToStringArray(result);
					} else if (responseObject.has("error")) {
						JSONObject error = responseObject.getJSONObject("error");

						this.errorMessage = error.has("message") ? error
								.getString("message") : null;
					}
				}
			} catch (JSONException jsonExc) {
				errorMessage = jsonExc.getMessage();
				LOG.error("Error while parsing response {}", responseObject,
						jsonExc);
			} finally {
				// Signalling sits in finally so the waiting getDiscoveryFilters call also wakes
				// after an error response or a parse failure.
				try {
					if (lock.tryLock(JSONRPCProcessor.LOCK_TIMEOUT,
							TimeUnit.MILLISECONDS)) {
						try {
							notified = true;
							responseReceived.signalAll();
						} finally {
							lock.unlock();
						}
					}
				} catch (InterruptedException e) {
					LOG.error(
							"Could not obtain lock! Failed to process response: {}",
							responseObject, e);
				}
			}
		}

	}
}
