/*
 * Models one remote GATT service of a device, built from a JSON object carrying its "uuid" and
 * "primary" flag. getCharacteristics sends a "getCharacteristics" JSON-RPC request through the
 * processor held by BluetoothManagerImpl and blocks until RemoteGetCharCallback has parsed the
 * reply and signalled. The parsed characteristics are cached by UUID, and getCharacteristic and
 * revive read that cache. The cache stays empty until getCharacteristics has succeeded at least
 * once.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.processor;

import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothDevice;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothException;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothGattCharacteristic;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothGattService;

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

public class BluetoothGattServiceImpl implements BluetoothGattService {

	final static Logger LOG = LoggerFactory.getLogger(BluetoothGattServiceImpl.class);
	
	private String uuid;
	private boolean isPrimary;
	private BluetoothDevice device;
	
	/**
	 * Cache of characteristics keyed by UUID, rebuilt by every successful getCharacteristics call.
	 */
	private HashMap<String, BluetoothGattCharacteristic> characteritics = new HashMap<String, BluetoothGattCharacteristic>();

	/**
	 * getString and getBoolean from org.json throw JSONException when "uuid" or "primary" is
	 * missing or of the wrong type.
	 */
	public BluetoothGattServiceImpl(BluetoothDevice device, JSONObject jsonObject) {
		this.device = device;
		this.uuid = jsonObject.getString("uuid");
		this.isPrimary = jsonObject.getBoolean("primary");
	}

	/**
	 * Revives only the characteristics already cached by a previous getCharacteristics call.
	 */
	public void revive() throws BluetoothException {
		if (characteritics == null) {
			return;
		}
		Collection<BluetoothGattCharacteristic> charObjects = characteritics.values();
		for (BluetoothGattCharacteristic characteristic : charObjects) {
			characteristic.revive();
		}
	}

	@Override
	public String getUUID() {
		return uuid;
	}

	@Override
	public BluetoothDevice getDevice() {
		return device;
	}

	@Override
	public boolean getPrimary() {
		return isPrimary;
	}

	@Override
	public List<BluetoothGattCharacteristic> getCharacteristics() throws BluetoothException {
		// The request names the service by adapter address, device address and service UUID, so
		// the remote side can locate it without any local handle.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("context", "service");
		params.put("adapter", device.getAdapter().getAddress());
		params.put("address", device.getAddress());
		params.put("uuid", uuid);
		
		RemoteGetCharCallback remoteCallback = new RemoteGetCharCallback(this);
		JSONRPCProcessor jsonProcessor = BluetoothManagerImpl.getJSONProcessor();
		jsonProcessor.addClientRequest("getCharacteristics", params, remoteCallback);
		try {
			// Blocks the calling thread until responseReceived signals, whether the reply
			// succeeded or failed.
			remoteCallback.waitForNotification();
		} catch (InterruptedException e) {
			throw new BluetoothException("Interrupted while waiting for response notification!", e);
		}
		String errorMessage;
		// A remote error message or a JSON parse failure turns into an exception here, before the
		// cache is touched, so the old cache survives a failed call.
		if ((errorMessage = remoteCallback.getErrorMessage()) != null) {
			throw new BluetoothException(errorMessage);
		}
		List<BluetoothGattCharacteristic> lCharacteristics = remoteCallback.getCharacteristics();
		// Clearing before refilling drops characteristics that have disappeared remotely; if two
		// entries share a UUID, the map keeps the later one while the returned list keeps both.
		if (characteritics == null) {
			characteritics = new HashMap<String, BluetoothGattCharacteristic>();
		} else {
			characteritics.clear();
		}
		for (BluetoothGattCharacteristic aChar : lCharacteristics) {
			characteritics.put(aChar.getUUID(), aChar);
		}
		return lCharacteristics;
	}
	
	/**
	 * Returns null for a UUID that is not cached.
	 */
	BluetoothGattCharacteristicImpl getCharacteristic(String uuid) {
		return (BluetoothGattCharacteristicImpl) characteritics.get(uuid);
	}

	/**
	 * Collects the reply to one getCharacteristics request and wakes the waiting caller.
	 */
	static class RemoteGetCharCallback extends RemoteCallback {

		List<BluetoothGattCharacteristic> chars;
		BluetoothGattService service;
		
		RemoteGetCharCallback(BluetoothGattService service) {
			this.service = service;
		}
		
		List<BluetoothGattCharacteristic> getCharacteristics() {
			return chars;
		}
		
		public void responseReceived(JSONObject response) {
			try {
				if (response != null) {
					if (response.has("result")) {
						// A JSON null result gives an empty list, so the caller gets an empty list
						// rather than null.
						if (response.isNull("result")) {
							chars = new ArrayList<BluetoothGattCharacteristic>(0);
						} else {
							JSONArray result = response.getJSONArray("result");
							int length = result.length();
							chars = new ArrayList<BluetoothGattCharacteristic>(length);
							for (int i = 0; i < length; i++) {
								JSONObject jsonCharObject = null;
								try {
									jsonCharObject = result.getJSONObject(i);
									BluetoothGattCharacteristicImpl gChar = new BluetoothGattCharacteristicImpl(service, jsonCharObject);
									chars.add(gChar);
									LOG.debug("[RemoteGetCharCallback] Added char: {}", gChar);
								} catch (JSONException | BluetoothException exc) {
									LOG.error("Error while constructing a BluetoothGattCharacteristic from json object: {}", jsonCharObject, exc);
								}
							}
						}
					} else if (response.has("error")) {
						JSONObject error = response.getJSONObject("error");
						// errorMessage is set only when the error object carries a "message"
						// field.
						errorMessage = error.has("message") ? error.getString("message") : null;
					}
				}
				
			} catch (JSONException jsonExc) {
				errorMessage = jsonExc.getMessage();
				LOG.error("Error while parsing response {}", response, jsonExc);
			} finally {
				// Signalling happens in finally so the waiter wakes on success, on an error reply
				// and on a parse failure alike.
				try {
					if (lock.tryLock(JSONRPCProcessor.LOCK_TIMEOUT, TimeUnit.MILLISECONDS)) {
						try {
							notified = true;
							responseReceived.signalAll();
						} finally {
							lock.unlock();
						}
					}
				} catch (InterruptedException e) {
					LOG.error("Could not obtain lock! Failed to process response: {}", response, e);
				}
			}
		}
	}

}
