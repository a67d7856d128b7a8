/*
 * Represents one remote GATT characteristic whose reads, writes and notification switches are sent
 * as JSON-RPC calls that carry the adapter, device, service and characteristic identifiers.
 * Blocking calls register a RemoteCallback with the shared JSONRPCProcessor and wait until the
 * response handler signals it. The notification flag and callback are shared between caller
 * threads and the event thread and are changed together under one monitor. Descriptors fetched by
 * getDescriptors are cached by UUID so that revive can re-enable their notifications and
 * getDescriptor can find them.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.processor;

import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothEvent;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothException;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothGattCharacteristic;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothGattDescriptor;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothGattService;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothNotification;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.EventHandler;
import com.zalnoren.util.encode.Base64;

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

public class BluetoothGattCharacteristicImpl implements BluetoothGattCharacteristic, EventHandler {

	private final static Logger LOG = LoggerFactory.getLogger(BluetoothGattCharacteristicImpl.class);

	private BluetoothGattService service;
	private String uuid;
	/**
	 * Holds only the last value decoded from a notification event; readValue returns its result
	 * without storing it here.
	 */
	private byte[] value;
	private boolean notifying;
	private String[] flags;
	private BluetoothNotification<BluetoothEvent<Object>> notficationCallback;
	/**
	 * Monitor guarding notifying and notficationCallback as a pair, so the event thread never sees
	 * one updated without the other.
	 */
	private Object synch = new Object();
	/**
	 * Stays null until the first successful getDescriptors, which refills it keyed by UUID.
	 */
	private HashMap<String, BluetoothGattDescriptor> descriptors;

	public BluetoothGattCharacteristicImpl(BluetoothGattService service, JSONObject jsonObject) throws BluetoothException {
		this.service = service;

		// get basic characteristic info
		this.uuid = jsonObject.getString("uuid");
		// notifying starts from the remote state, but revive re-enables notifications only once a
		// local callback has also been set.
		this.notifying = jsonObject.getBoolean("notifying");
		// flags stays null when the key is absent or holds JSON null.
		if (jsonObject.has("flags") && !jsonObject.isNull("flags")) {
			JSONArray jsonFlags = jsonObject.getJSONArray("flags");
			this.flags = JSONUtils.jsonArrayToStringArray(jsonFlags);
		}
	}

	/**
	 * Re-sends enableNotifications only when both the flag and a callback are set, then revives
	 * every cached descriptor. A failed enable clears the local notification state and rethrows
	 * before any descriptor is revived.
	 */
	public void revive() throws BluetoothException {
		if (notifying && notficationCallback != null) {
			try {
				JSONUtils.basicJSONCall(getJSONParams(), "enableNotifications");
			} catch (BluetoothException be) {
				synchronized (synch) {
					notficationCallback = null;
					notifying = false;
				}
				throw be;
			}
		}
		if (descriptors != null) {
			Collection<BluetoothGattDescriptor> descriptorObjects = descriptors.values();
			for (BluetoothGattDescriptor descriptor : descriptorObjects) {
				descriptor.revive();
			}
		}
	}

	public String getUUID() {
		return uuid;
	}

	public boolean getNotifying() {
		return notifying;
	}

	public String[] getFlags() {
		return flags;
	}

	public byte[] readValue() throws BluetoothException {
		HashMap<String, Object> params = getJSONParams();

		ReadValueCallback remoteCallback = new ReadValueCallback();
		JSONRPCProcessor jsonProcessor = BluetoothManagerImpl.getJSONProcessor();
		// The request is only queued here; the response arrives on another thread through
		// remoteCallback.
		jsonProcessor.addClientRequest("readValue", params, remoteCallback);

		try {
			remoteCallback.waitForNotification();
		} catch (InterruptedException e) {
			throw new BluetoothException("Interrupted while waiting for response notification!", e);
		}

		String errorMessage;
		if ((errorMessage = remoteCallback.getErrorMessage()) != null) {
			throw new BluetoothException(errorMessage);
		}

		// Null when the response was null or had neither a result nor an error key.
		return remoteCallback.getValue();
	}

	public void enableNotifications(BluetoothNotification<BluetoothEvent<Object>> callback) throws BluetoothException {
		boolean jsonCall = false;
		// The callback is always replaced, but the RPC is sent only on the first enable. A second
		// call while notifying just swaps the handler locally.
		synchronized (synch) {
			notficationCallback = callback;
			if (!notifying) {
				jsonCall = true;
				notifying = true;
			}
		}
		if (jsonCall) {
			try {
				JSONUtils.basicJSONCall(getJSONParams(), "enableNotifications");
			} catch (BluetoothException be) {
				// Rolls both fields back together so a failed enable leaves no callback that would
				// accept events.
				synchronized (synch) {
					notficationCallback = null;
					notifying = false;
				}
				throw be;
			}
		}
	}

	public void disableNotifications() throws BluetoothException {
		// Local state is cleared before the RPC, so incoming events are dropped even if the remote
		// disable call throws.
		synchronized (synch) {
			notficationCallback = null;
			notifying = false;
		}
		JSONUtils.basicJSONCall(getJSONParams(), "disableNotifications");
	}

	public boolean writeValue(byte[] argValue) throws BluetoothException {
		HashMap<String, Object> params = getJSONParams();
		// The bytes travel Base64-encoded as a string in the value parameter.
		params.put("value", new String(Base64.encode(argValue, -1)));
		return JSONUtils.basicJSONCall(params, "writeValue");
	}

	public void confirm() throws BluetoothException {
		JSONUtils.basicJSONCall(getJSONParams(), "confirm");
	}

	public List<BluetoothGattDescriptor> getDescriptors() throws BluetoothException {
		HashMap<String, Object> params = getJSONParams();

		GetDescriptorsCallback remoteCallback = new GetDescriptorsCallback();
		JSONRPCProcessor jsonProcessor = BluetoothManagerImpl.getJSONProcessor();
		jsonProcessor.addClientRequest("getDescriptors", params, remoteCallback);

		try {
			remoteCallback.waitForNotification();
		} catch (InterruptedException e) {
			throw new BluetoothException("Interrupted while waiting for response notification!", e);
		}

		String errorMessage;
		if ((errorMessage = remoteCallback.getErrorMessage()) != null) {
			throw new BluetoothException(errorMessage);
		}

		// If two descriptors share a UUID, the map keeps the later one while the returned list
		// keeps both.
		List<BluetoothGattDescriptor> lDescriptors = remoteCallback.getDescriptors();
		if (descriptors == null) {
			descriptors = new HashMap<String, BluetoothGattDescriptor>();
		} else {
			descriptors.clear();
		}

		for (BluetoothGattDescriptor descriptor : lDescriptors) {
			descriptors.put(descriptor.getUUID(), descriptor);
		}

		return lDescriptors;
	}

	/**
	 * Returns null both when descriptors were never fetched and when the UUID is not in the last
	 * fetched set.
	 */
	BluetoothGattDescriptor getDescriptor(String uuid) {
		if (descriptors == null) {
			return null;
		} else {
			return descriptors.get(uuid);
		}
	}

	public BluetoothGattService getService() {
		return service;
	}

	/**
	 * Decodes a readValue response into bytes or an error message, then wakes the waiting caller.
	 */
	static class ReadValueCallback extends RemoteCallback {

		byte[] value;

		@Override
		public void responseReceived(JSONObject response) {
			JSONObject result, error;
			String valueStr;
			try {
				if (response != null) {
					if (response.has("result")) {
						result = (JSONObject) response.get("result");
						valueStr = result.getString("value");
						try {
							value = Base64.decode(valueStr.getBytes());
						} catch (Exception e) {
							errorMessage = "Could not decode value from json notificatoin: " + response;
							LOG.error(errorMessage, e);
						}
					} else if (response.has("error")) {
						error = response.getJSONObject("error");
						// An error object without a message leaves errorMessage null, so readValue
						// returns a null value instead of throwing.
						errorMessage = error.has("message") ? error.getString("message") : null;
					}
				}
			} catch (JSONException jsonExc) {
				errorMessage = jsonExc.getMessage();
				LOG.error("Error while parsing response {}", response, jsonExc);
			} finally {
				try {
					// Runs on every path, including parse failures, so the waiter is woken
					// whenever the lock is obtained within LOCK_TIMEOUT.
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

		byte[] getValue() {
			return value;
		}
	}

	/**
	 * Non-static so each created descriptor can take the enclosing characteristic as its parent.
	 */
	class GetDescriptorsCallback extends RemoteCallback {

		List<BluetoothGattDescriptor> lDescriptors;

		@Override
		public void responseReceived(JSONObject response) {
			JSONArray result;
			JSONObject error;
			try {
				if (response != null) {
					if (response.has("result")) {
						// A JSON-null result yields an empty list rather than leaving lDescriptors
						// null.
						if (response.isNull("result")) {
							lDescriptors = new ArrayList<BluetoothGattDescriptor>(0);
						} else {
							result = (JSONArray) response.get("result");
							int length = result.length();
							lDescriptors = new ArrayList<BluetoothGattDescriptor>(length);
							for (int i = 0; i < length; i++) {
								lDescriptors.add(new BluetoothGattDescriptorImpl(BluetoothGattCharacteristicImpl.this, result.getJSONObject(i)));
							}
						}
					} else if (response.has("error")) {
						error = response.getJSONObject("error");
						errorMessage = error.has("message") ? error.getString("message") : null;
					}
				}
			} catch (JSONException jsonExc) {
				errorMessage = jsonExc.getMessage();
				LOG.error("Error while parsing response {}", response, jsonExc);
			} finally {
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

		List<BluetoothGattDescriptor> getDescriptors() {
			return lDescriptors;
		}
	}

	/**
	 * Builds a new map on each call so callers such as writeValue can add keys without affecting
	 * other requests.
	 */
	private HashMap<String, Object> getJSONParams() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("context", "characteristic");
		params.put("adapter", service.getDevice().getAdapter().getAddress());
		params.put("address", service.getDevice().getAddress());

		params.put("service-uuid", service.getUUID());
		params.put("uuid", uuid);
		return params;
	}

	@Override
	public void eventReceived(JSONObject jsonObject) {
		BluetoothNotification<BluetoothEvent<Object>> btNotification = null;
		// The callback is copied under the lock and run outside it, so a slow handler does not
		// block enable or disable.
		synchronized (synch) {
			btNotification = notficationCallback;
		}
		if (btNotification == null) {
			LOG.warn("Notifications of charactersitic {} are not enabled! Failed to handle {}", uuid, jsonObject);
			return;
		}
		// getString sits outside the try, so a missing value key throws out of this method rather
		// than being logged.
		String valueStr = jsonObject.getString("value");
		try {
			value = Base64.decode(valueStr.getBytes());
			// 60: characteristic value changed event
			BluetoothEvent<Object> event = new BluetoothEvent<Object>(60, value);
			btNotification.run(event);
		} catch (Exception e) {
			LOG.error("Error while decoding characterisitc value from notification {}", jsonObject, e);
		}
	}
}
