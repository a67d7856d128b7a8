/*
 * Represents one remote GATT descriptor that reads, writes and switches notifications through
 * JSON-RPC calls addressed by the full path of adapter, device, service, characteristic and
 * descriptor UUID. readValue queues a request on the shared JSONRPCProcessor and blocks until its
 * ReadValueCallback signals a result or error. Incoming value-change events are passed to the
 * callback registered by enableNotifications, which revive also uses to re-enable notifications.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.processor;

import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothEvent;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothException;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothGattCharacteristic;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothGattDescriptor;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothNotification;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.EventHandler;
import com.zalnoren.util.encode.Base64;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluetoothGattDescriptorImpl implements BluetoothGattDescriptor, EventHandler {

	private final static Logger LOG = LoggerFactory.getLogger(BluetoothGattDescriptorImpl.class);

	private String uuid;
	private BluetoothGattCharacteristic gattCharacteristic;
	private String[] flags;
	private Object synch = new Object();
	/**
	 * Non-null exactly while notifications are wanted locally; guarded by synch.
	 */
	private BluetoothNotification<BluetoothEvent<Object>> callback;

	/**
	 * flags stays null when the key is absent or JSON null.
	 */
	public BluetoothGattDescriptorImpl(BluetoothGattCharacteristic gattCharacteristic, JSONObject jsonDescr) {
		this.gattCharacteristic = gattCharacteristic;
		uuid = jsonDescr.getString("uuid");
		if (jsonDescr.has("flags") && !jsonDescr.isNull("flags")) {
			JSONArray jsonFlags = jsonDescr.getJSONArray("flags");
			flags = JSONUtils.jsonArrayToStringArray(jsonFlags);
		}
	}

	/**
	 * A non-null callback is the only marker of enabled notifications, so revive re-sends enable
	 * for it. A failure propagates without clearing the callback.
	 */
	public void revive() throws BluetoothException {
		if (callback != null) {
			JSONUtils.basicJSONCall(getJSONParams(), "enableNotifications");
		}
	}

	public String getUUID() {
		return uuid;
	}

	public BluetoothGattCharacteristic getCharacteristic() {
		return gattCharacteristic;
	}

	public byte[] readValue() throws BluetoothException {
		HashMap<String, Object> params = getJSONParams();

		ReadValueCallback remoteCallback = new ReadValueCallback();
		JSONRPCProcessor jsonProcessor = BluetoothManagerImpl.getJSONProcessor();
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
		// Null when the response was null or carried neither a result nor an error key.
		return remoteCallback.getValue();
	}

	public boolean writeValue(byte[] argValue) throws BluetoothException {
		HashMap<String, Object> params = getJSONParams();
		// The bytes are sent Base64-encoded as a string under the value key.
		params.put("value", new String(Base64.encode(argValue, -1)));
		return JSONUtils.basicJSONCall(params, "writeValue");
	}

	/**
	 * Unlike the characteristic, the RPC is sent on every call, and the callback stays set even if
	 * the call throws.
	 */
	public void enableNotifications(BluetoothNotification<BluetoothEvent<Object>> callback) throws BluetoothException {
		synchronized (synch) {
			this.callback = callback;
		}
		JSONUtils.basicJSONCall(getJSONParams(), "enableNotifications");
	}

	public void disableNotifications() throws BluetoothException {
		synchronized (synch) {
			// Cleared before the RPC so later events are dropped even if the remote disable fails.
			callback = null;
		}
		JSONUtils.basicJSONCall(getJSONParams(), "disableNotifications");
	}

	public String[] getFlags() {
		return flags;
	}

	/**
	 * Static, as it needs only the shared lock and error fields of RemoteCallback.
	 */
	static class ReadValueCallback extends RemoteCallback {

		private byte[] value;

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
						// An error without a message leaves errorMessage null, so readValue
						// returns a null value instead of throwing.
						errorMessage = error.has("message") ? error.getString("message") : null;
					}
				}
			} catch (JSONException jsonExc) {
				errorMessage = jsonExc.getMessage();
				LOG.error("Error while parsing response {}", response, jsonExc);
			} finally {
				try {
					// The waiter is signalled only if the lock is obtained within LOCK_TIMEOUT;
					// otherwise nothing wakes it from here.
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
	 * Adds char-uuid from the parent characteristic, so the remote side can locate the descriptor
	 * under its characteristic and service.
	 */
	private HashMap<String, Object> getJSONParams() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("context", "descriptor");
		params.put("adapter", gattCharacteristic.getService().getDevice().getAdapter().getAddress());
		params.put("address", gattCharacteristic.getService().getDevice().getAddress());
		params.put("service-uuid", gattCharacteristic.getService().getUUID());
		params.put("char-uuid", gattCharacteristic.getUUID());
		params.put("uuid", uuid);
		return params;
	}

	@Override
	public void eventReceived(JSONObject jsonObject) {
		BluetoothNotification<BluetoothEvent<Object>> btNotification = null;
		// The callback is read under the lock and invoked outside it, so enable and disable are
		// not blocked while the handler runs.
		synchronized (synch) {
			btNotification = callback;
		}
		if (btNotification == null) {
			LOG.error("Notifications of descriptor {} are not enabled! Failed to handle {}", uuid, jsonObject);
			return;
		}
		// A missing value key throws here, outside the try, instead of being logged.
		String valueStr = jsonObject.getString("value");
		try {
			// The decoded bytes are passed only to the event and are not kept in this object.
			byte[] value = Base64.decode(valueStr.getBytes());
			// 61: descriptor value changed event
			BluetoothEvent<Object> event = new BluetoothEvent<Object>(61, value);
			btNotification.run(event);
		} catch (Exception e) {
			LOG.error("Error while decoding characterisitc value from notification {}", jsonObject, e);
		}
	}

}
