/*
 * Queues outgoing JSON-RPC 2.0 packets from caller threads and writes them to the server through a
 * SocketClient on one worker thread, then routes the server's replies back to RemoteCallbacks by
 * id. startIt launches the worker that runs run(), and waitToStart blocks until that worker has
 * taken the lock once. addClientRequest and addClientResponse append to jsonClientPackets under
 * the fair lock and signal runningAndRequestAvailable, and the worker removes packets in FIFO
 * order. receiveServerPacket hands replies to the callback registered for their id and passes
 * notifications carrying "method" to BluetoothManagerImpl. stopIt ends the worker, answers every
 * pending callback with null and drops queued packets.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.processor;

import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothException;
import com.zalnoren.util.json.Introspector;
import com.zalnoren.util.json.SerializationException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONRPCProcessor implements Runnable {

	/**
	 * Milliseconds (10 000) used for every tryLock in this class and for each timed wait in
	 * waitToStart; it is static and non-final, so one assignment changes it for all instances.
	 */
	public static long LOCK_TIMEOUT = 10 * 1000;
	
	private static final Logger LOG = LoggerFactory.getLogger(JSONRPCProcessor.class);
	
	private int idcounter = 0;
	
	private List<JSONObject> jsonClientPackets = new ArrayList<JSONObject>();
	
	/**
	 * Static map shared across instances, but each constructor replaces it with a new synchronized
	 * map, so callbackExpired and every instance use the map of the most recently constructed
	 * processor.
	 */
	private static Map<Integer, RemoteCallback> callbacks = null;
	/**
	 * Fair lock that guards the packet queue, the started flag and idcounter, and owns both
	 * conditions.
	 */
	private ReentrantLock lock = new ReentrantLock(true);
	private Condition runningAndRequestAvailable = lock.newCondition();
	private Condition startedCondition = lock.newCondition();
	private SocketClient socketClient; 
	
	/**
	 * Volatile because isRunning and the worker's loop test read it without holding the lock.
	 */
	private volatile boolean running = true;
	private boolean started = false;

	public JSONRPCProcessor() {
		callbacks = Collections.synchronizedMap(new HashMap<Integer, RemoteCallback>());
	}
	
	/**
	 * Must run before addClientRequest or addClientResponse, which throw while socketClient is
	 * still null; running is set before the thread starts so that run's loop is entered.
	 */
	public void startIt(SocketClient socketClient) {
		running = true;
		this.socketClient = socketClient;
		Thread th = new Thread(this, "[BLE] JSONRPCProcessor");
		th.start();
	}
	
	public void waitToStart() {
		lock.lock();
		boolean timeoutExpired = false;
		try {
			// Returns once started is set, running turns false, a single 10 s wait passes without
			// a signal, or the thread is interrupted.
			while (running && !started && !timeoutExpired) {
				try {
					timeoutExpired = !startedCondition.await(LOCK_TIMEOUT, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					LOG.error("Error while waiting for JSONProcessor to start!", e);		
					return;
				}
			}
		} finally {
			lock.unlock();
		}
	}
	
	@Override
	public void run() {
		LOG.debug("[JSONRPCProcessor] JSON RPC Running.");
		JSONObject jsonObject = null;
		while (running) {
			try {
				if (lock.tryLock(LOCK_TIMEOUT, TimeUnit.MILLISECONDS)) {
					try {
						// Set on every pass of the loop, so waitToStart is released as soon as the
						// worker first holds the lock.
						started = true;
						startedCondition.signalAll();
						// The loop re-checks after each wakeup, so spurious wakeups and interrupts
						// only lead to another wait.
						while (running && jsonClientPackets.isEmpty()) {
						    try {
						        runningAndRequestAvailable.await(); // wait for stateful condition
						    } catch (InterruptedException e) {
						    	LOG.warn("Interrupted while waiting for a jsonRequest to be added!", e);
						    }
						}
						if (!running) {
							return;
						}
						if (!jsonClientPackets.isEmpty()) {
							jsonObject = jsonClientPackets.remove(0);
						}
					} finally {
						lock.unlock();
					}
				} else {
					LOG.error("Failed to acquire lock in JSONRPCProcessor.run method for the specified timeout: {}! Possible deadlock!", LOCK_TIMEOUT);
				}
			}catch (InterruptedException ie) {
				LOG.error("Failed to acquire lock in JSONRPCProcessor.run method: got interrupted!", ie);
			}
			// The write happens outside the lock, so producers can keep queueing while the socket
			// is busy; every outcome clears jsonObject, so a packet that fails to send is dropped,
			// not retried.
			if (jsonObject != null) {
				try {
					byte[] data = jsonObject.toString().getBytes("utf-8");
					socketClient.sendRequest(data);
					jsonObject = null;
				} catch (UnsupportedEncodingException e) {
					LOG.error("Could not find {} charset!", "utf-8", e);		
					jsonObject = null;
					continue;
				} catch (IOException e) {
					LOG.error("Could not write json request!", e);		
					jsonObject = null;
					continue;
				} catch (Throwable th) {
					LOG.error("Unexpected error while processing json request: {}", jsonObject, th);		
					jsonObject = null;
					continue;
				}
				finally {
					jsonObject = null;
				}
			}
		}
		
	}	

	public void stopIt() {
		try {
			LOG.debug("[JSONRPCProcessor] JSON RPC Processor stopIt called.");
			// If the lock cannot be had within the timeout, nothing is stopped and only a warning
			// is logged.
			if (lock.tryLock(LOCK_TIMEOUT, TimeUnit.MILLISECONDS)) {
				try {
					started = false;
					socketClient = null;
					running = false;
					List<RemoteCallback> pending;
					// Pending callbacks are copied and cleared under the map's monitor, then
					// answered with null outside it, so callback code never runs while that
					// monitor is held.
					synchronized (callbacks) {
						pending = new ArrayList<RemoteCallback>(callbacks.values());
						callbacks.clear();
					}
					for (RemoteCallback callback : pending) {
						callback.responseReceived(null);
					}
					jsonClientPackets.clear();
					runningAndRequestAvailable.signalAll(); // wake up server thread so that it knows that running is now false
					startedCondition.signalAll();
				}finally {
					lock.unlock();
				}
			}else {
				LOG.warn("Could not aqcuire lock for the specified timeout {}! Possible deadlock! Giving up!", LOCK_TIMEOUT);
			}
		} catch (InterruptedException e) {
			LOG.warn("Could not aqcuire lock: got interrupted!", e);
		}
	}
	
	/**
	 * Called without the lock; the shared map is synchronized, so this removal is safe
	 * alongside addClientRequest, receiveServerPacket and stopIt.
	 */
	static void callbackExpired(int id) {
		callbacks.remove(id);
		LOG.debug("Callback expired id: {} callbacks : {}", id, callbacks);
	}
	
	/**
	 * The id is taken before the lock, since getJSONId locks on its own and the lock is reentrant;
	 * a serialization failure of params surfaces as BluetoothException.
	 */
	public void addClientRequest(String method, Object params, RemoteCallback callback) throws BluetoothException {
		if (socketClient == null) {
			throw new BluetoothException("JSONRPCProcessor is not activated!");
		}
		Introspector introspector = Introspector.getDefaultInstance();
		JSONObject jsonObject = new JSONObject();
		Integer id = null;
		try {
			jsonObject.put("jsonrpc", "2.0");
			jsonObject.put("method", method);
			jsonObject.put("params", introspector.toJson(params));
			id = getJSONId();
			jsonObject.put("id", id);
		} catch (JSONException | SerializationException exc) {
			throw new BluetoothException("Could not construct jsonObject! Failed method: " + method + ", failed params: " + params, exc);
		} 
		
		try {
			if (lock.tryLock(LOCK_TIMEOUT, TimeUnit.MILLISECONDS)) {
				try {
					// Queueing the packet and registering its callback happen under the same lock
					// the worker needs to dequeue, so the packet cannot be sent before its
					// callback is in the map, and a fast reply finds it.
					jsonClientPackets.add(jsonObject);
					callback.setRequest(jsonObject, id);
					callbacks.put(id, callback);
					runningAndRequestAvailable.signalAll();
				} finally {
					lock.unlock();
				}
				return;
			}else {
				throw new BluetoothException("Could not obtain lock for the given timeout: " + LOCK_TIMEOUT + "! Method failed: " + method );
			}
		}catch (InterruptedException ie) {
			throw new BluetoothException("Could not obtain lock, got interrupted! Method failed: " + method,  ie);
		}
	}
	
	/**
	 * Sends a reply to a call made by the server; no callback is registered because no answer is
	 * expected.
	 */
	public void addClientResponse(JSONObject result, int id) throws BluetoothException {
		if (socketClient == null) {
			throw new BluetoothException("JSONRPCProcessor is not activated!");
		}
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("jsonrpc", "2.0");
			jsonObject.put("result", result);
			jsonObject.put("id", id);
		} catch (JSONException exc) {
			throw new BluetoothException("Could not construct jsonObject! Failed result: " + result, exc);
		} 
		
		try {
			if (lock.tryLock(LOCK_TIMEOUT, TimeUnit.MILLISECONDS)) {
				try {
					jsonClientPackets.add(jsonObject);
					runningAndRequestAvailable.signalAll();
				} finally {
					lock.unlock();
				}
				return;
			}else {
				throw new BluetoothException("Could not obtain lock for the given timeout: " + LOCK_TIMEOUT + "!");
			}
		}catch (InterruptedException ie) {
			throw new BluetoothException("Could not obtain lock, got interrupted!",  ie);
		}
	}
	
	public void receiveServerPacket(String response) {
		JSONTokener tokener = new JSONTokener(response);
		JSONObject jsonResponse = (JSONObject) tokener.nextValue();
		// A packet that has "id" plus "result" or "error" counts as a reply; otherwise one with
		// "method" is a server notification, and anything else is only logged.
		if (!((jsonResponse.has("result") ||
			   jsonResponse.has("error")) &&
			   jsonResponse.has("id"))) {
			if (jsonResponse.has("method")) {
				try {
					BluetoothManagerImpl manager = (BluetoothManagerImpl) BluetoothManagerImpl.getInstance(this);
					manager.eventReceived(jsonResponse);
				} catch (BluetoothException e) {
					LOG.error("Error while instantiating BluetoothManager! Failed to handle json event: {}", jsonResponse, e);					
				}
			}else {
				LOG.error("Invalid response received! Lacks \"result\", \"error\", \"id\" or \"method\" parameter: {}", jsonResponse);
			}
		}else {
			Integer id = (Integer) jsonResponse.get("id");
			RemoteCallback callback = null;
			try {
				if (lock.tryLock(LOCK_TIMEOUT, TimeUnit.MILLISECONDS)) {
					try {
						// Yields null if the callback has already expired, was cleared by stopIt,
						// or the id is unknown; that case is logged below.
						callback = callbacks.remove(id);
					} finally {
						lock.unlock();
					}
				} else {
					LOG.error("Could not obtain lock for the given timeout: {}! Failed response: {}", LOCK_TIMEOUT, response);
				}
			}catch (InterruptedException ie) {
				LOG.error("Could not obtain lock and inform callback, got interrupted! Failed response: {}", response, ie);
			}
			if (callback != null) {
				callback.responseReceived(jsonResponse);
			}else {
				LOG.error("Could get matching callback! Failed response: {}", response);
			}
		}
	}
	
	public boolean isRunning() {
		return running;
	}
	
	/**
	 * Ids count 1, 2, … up to Integer.MAX_VALUE and then wrap to 0, so after MAX_VALUE the next
	 * ids are 0 and 1; they are never negative.
	 */
	private int getJSONId() {
		lock.lock();
		try {
			if (idcounter == Integer.MAX_VALUE) {
				idcounter = 0;			
			}else {
				idcounter++;			
			}
			return idcounter;
		} finally {
			lock.unlock();
		}
	}
}
