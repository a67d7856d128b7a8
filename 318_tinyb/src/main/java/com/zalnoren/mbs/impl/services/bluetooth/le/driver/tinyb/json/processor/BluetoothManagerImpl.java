/*
 * Process-wide manager for the JSON-RPC Bluetooth driver. It keeps the processor in a static field
 * that other classes reach through getJSONProcessor, and it keeps a map of adapters keyed by
 * address. startIt creates the singleton and a thread that drains a bounded queue filled by
 * eventReceived. Manager-context events update the adapter map and invoke the registered callback,
 * while all other events go to the adapter named in the event. getAdapters and shutdown send a
 * request and block on a RemoteCallback, and close shuts down, stops the thread and clears the
 * statics.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.processor;

import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothAdapter;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothEvent;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothException;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothManager;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothNotification;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.EventHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluetoothManagerImpl implements BluetoothManager, EventHandler, Runnable {

	private static final Logger LOG = LoggerFactory.getLogger(BluetoothManagerImpl.class);	
	
	/**
	 * Set by the constructor and cleared by close; shared with every class that issues requests.
	 */
	private static JSONRPCProcessor jsonProcessor;
	private static BluetoothManager instance;
	private static Thread eventTh;
	/**
	 * Lock for instance, eventTh, the adapters map and callback.
	 */
	private static Object synch = new Object();
	
	private BluetoothNotification<BluetoothEvent<Object>> callback;
	private HashMap<String, BluetoothAdapterImpl> adapters = new HashMap<String, BluetoothAdapterImpl>();
	/**
	 * Bounded to 1000 pending events; eventReceived drops events rather than blocking when it is
	 * full.
	 */
	private ArrayBlockingQueue<JSONObject> eventQueue = new ArrayBlockingQueue<>(1000);

	/**
	 * Only the first caller's processor is used; later arguments are ignored while an instance
	 * exists.
	 */
	public static BluetoothManager getInstance(JSONRPCProcessor aJsonProcessor) throws BluetoothException {
		synchronized (synch) {
			if (instance == null) {
				instance = new BluetoothManagerImpl(aJsonProcessor);
				LOG.debug("BluetoothManager CREATED {}", instance);
			}
			return instance;
		}
	}

	/**
	 * The instance is read under the lock, but shutdown, which waits for a remote reply, runs
	 * outside it. The finally block clears the statics even when shutdown fails.
	 */
	public static void close() {
		try {
			BluetoothManager manager = null;
			synchronized (synch) {
				manager = instance;
			}
			if (manager != null) {
				manager.shutdown();
			}
			stopIt();
		} catch (BluetoothException ble) {
			LOG.error("Error while closing BluetoothManager!", ble);
		} finally {
			instance = null;
			jsonProcessor = null;
			LOG.debug("BluetoothManager CLOSED");
		}
	}

	public static JSONRPCProcessor getJSONProcessor() {
		return jsonProcessor;
	}

	private BluetoothManagerImpl(JSONRPCProcessor jsonProcessor) {
		BluetoothManagerImpl.jsonProcessor = jsonProcessor;
	}

	/**
	 * Each call creates and starts a new event thread and records it in eventTh.
	 */
	public static void startIt(JSONRPCProcessor jsonProcessor) {
		try {
			synchronized (synch) {
				eventTh = new Thread((Runnable) getInstance(jsonProcessor), "[BLE] JSON Socket Client Events");
				eventTh.start();
			}
		} catch (BluetoothException e) {
			LOG.error("Error while starting BluetoothManager Event Thread", e);
		}
	}

	public static void stopIt() {
		synchronized (synch) {
			if (eventTh != null) {
				eventTh.interrupt();
				eventTh = null;
			}
		}
	}

	@Override
	public void run() {
		// The processor is captured once, so the loop ends only when that captured processor stops
		// running.
		JSONRPCProcessor jsonProcessor = BluetoothManagerImpl.jsonProcessor;
		while (jsonProcessor != null && jsonProcessor.isRunning()) {
			JSONObject notification = null;
			try {
				// The 500 ms timeout makes the loop recheck isRunning about twice a second when no
				// events arrive; an interrupt during the wait is swallowed and the loop continues.
				notification = eventQueue.poll(500, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				// ignore
			}
			if (notification != null) {
				try {
					eventReceived0(notification);
				} catch (Throwable th) {
					LOG.error("Unexpected error while processing event {}", notification, th);
				}
			} 
		}
	}

	/**
	 * Events that arrive while no event thread is recorded, before startIt or after stopIt, are
	 * discarded.
	 */
	public void eventReceived(JSONObject jsonObject) {
		synchronized (synch) {
			if (eventTh == null) {
				return;
			}
		}
		if (!eventQueue.offer(jsonObject)) {
			LOG.error("Can't process event {}, queue is full!", jsonObject);
		}
	}

	void eventReceived0(JSONObject jsonObject) {
		LOG.debug("[BluetoothManagerImpl] eventReceived {}", jsonObject);
		String method = jsonObject.getString("method");
		JSONObject paramsObject = jsonObject.getJSONObject("params");
		// Events without a "context" parameter are ignored without logging.
		if (paramsObject.has("context")) {
			String context = paramsObject.getString("context");
			if (!checkContext(context)) {
				LOG.warn("Received a json event with invalid context parameter: {} json object: {}", context, jsonObject);
				return;
			}
			if ("manager".equals(context)) {
				if ("notification".equals(method)) {
					if (paramsObject.has("adapter")) {
						JSONObject jsonAdapterObject = paramsObject.getJSONObject("adapter");
						LOG.debug("[BluetoothManagerImpl] Adapter found {}", jsonAdapterObject);
						BluetoothAdapterImpl adapter = new BluetoothAdapterImpl(jsonAdapterObject);
						synchronized (synch) {
							// putIfAbsent keeps the stored object for an address already known,
							// although the callback below receives the newly built one.
							adapters.putIfAbsent(adapter.getAddress(), adapter);
						}
						// Event type 0 carries the new adapter object; type 1 below carries only
						// the removed address.
						callback.run(new BluetoothEvent<Object>(0, adapter));
					} else if (paramsObject.has("adapterRemoved")) {
						String removedAddress = paramsObject.getString("adapterRemoved");
						LOG.debug("[BluetoothManagerImpl] Adapter removed {}", removedAddress);
						synchronized (synch) {
							adapters.remove(removedAddress);
						}
						callback.run(new BluetoothEvent<Object>(1, removedAddress));
					}
				} else {
					LOG.error("Unknown json method for \"manager\" context in json event {}", jsonObject);
				}
			} else {
				// Adapter-context events name their adapter under "address", and the other
				// contexts under "adapter". For example, {"context":"device","adapter":"A1"} is
				// routed to adapters.get("A1").
				String adapterKey = "adapter".equals(context) ? "address" : "adapter";
				String adapterAddress = paramsObject.getString(adapterKey);
				BluetoothAdapter adapter = adapters.get(adapterAddress);
				if (adapter == null) {
					LOG.error("No matching adapter for json event {}", jsonObject);
					return;
				}
				LOG.debug("[BluetoothManagerImpl] Passing event to adapter {}", adapter.getAddress());
				((EventHandler) adapter).eventReceived(jsonObject);
			}
		}
	}

	/**
	 * Only these five contexts are accepted; any other value, such as "service", is logged as a
	 * warning and the event is dropped.
	 */
	private boolean checkContext(String context) {
		return context != null && (context.equals("manager") || context.equals("adapter") 
				|| context.equals("device") || context.equals("descriptor")
				|| context.equals("characteristic"));
	}

	@Override
	public void shutdown() throws BluetoothException {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("context", "manager");
		RemoteCallback remoteCallback = new RemoteCallback(); 
		jsonProcessor.addClientRequest("shutdown", params, remoteCallback);

		try {
			remoteCallback.waitForNotification();
		} catch (InterruptedException e) {
			throw new BluetoothException("Interrupted while waiting for response notification!", e);
		}
		if (0 != remoteCallback.getStatus()) {
			LOG.warn("Remote shutdown response status not 0 but {}", remoteCallback.getStatus());
		}
	}

	@Override
	public List<BluetoothAdapter> getAdapters() throws BluetoothException {
		GetAdaptersRemoteCallback remoteCallback = new GetAdaptersRemoteCallback();
		JSONRPCProcessor jsonProcessor = getJSONProcessor();
		jsonProcessor.addClientRequest("getAdapters", getJSONParams(), remoteCallback);

		try {
			remoteCallback.waitForNotification();
		} catch (InterruptedException e) {
			throw new BluetoothException("Interrupted while waiting for response notification!", e);
		}
		String errorMessage;
		if ((errorMessage = remoteCallback.getErrorMessage()) != null) {
			throw new BluetoothException(errorMessage);
		}
		List<BluetoothAdapter> adapterList = remoteCallback.getAdapters();
		synchronized (synch) {
			adapters.clear();
			if (adapterList != null) {
				for (BluetoothAdapter adapter : adapterList) {
					adapters.put(adapter.getAddress(), (BluetoothAdapterImpl) adapter);
				}
			}
		}
		return adapterList;
	}

	/**
	 * values() is read under the lock but iterated outside it, so each adapter's revive runs
	 * without holding synch.
	 */
	public void revive() throws BluetoothException {
		Collection<BluetoothAdapterImpl> adapterObjects = null;
		synchronized (synch) {
			if (adapters == null) {
				return;
			}
			adapterObjects = adapters.values();
		}
		for (BluetoothAdapter adapter : adapterObjects) {
			adapter.revive();
		}
	}

	@Override
	public BluetoothAdapter getAdapter(String address)  {
		synchronized (synch) {
			return adapters.get(address);
		}
	}

	@Override
	public void enableNotifications(BluetoothNotification<BluetoothEvent<Object>> callback) throws BluetoothException {
		synchronized (synch) {
			this.callback = callback;	
		}
	}

	@Override
	public void disableNotifications() throws BluetoothException {
		synchronized (synch) {
			this.callback = null;
		}
	}

	private HashMap<String, Object> getJSONParams() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("context", "manager");
		return params;
	}
	
	/**
	 * Unlike the characteristic callback, a single malformed adapter entry aborts the whole parse
	 * through the JSONException handler and becomes the error message.
	 */
	static class GetAdaptersRemoteCallback extends RemoteCallback {
		
		List<BluetoothAdapter> adapters;
		
		List<BluetoothAdapter> getAdapters() {
			return adapters;
		}
		
		public void responseReceived(JSONObject response) {
			try {
				if (response != null) {
					if (response.has("result")) {
						JSONArray result = response.getJSONArray("result");
						int length = result.length();
						adapters = new ArrayList<BluetoothAdapter>(length);
						for (int i = 0; i < length; i++) {
							BluetoothAdapterImpl adapter = new BluetoothAdapterImpl(result.getJSONObject(i));
							adapters.add(adapter);
						}
					} else if (response.has("error")) {
						JSONObject error = response.getJSONObject("error");
						errorMessage = error.has("message") ? error.getString("message") : null;
					}
				}
				
			} catch (JSONException jsonExc) {
				errorMessage = jsonExc.getMessage();
				LOG.error("Error while parsing response {}", response, jsonExc);
			} finally {
				// Signalling in finally wakes the waiting getAdapters caller whatever the parse
				// outcome.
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
