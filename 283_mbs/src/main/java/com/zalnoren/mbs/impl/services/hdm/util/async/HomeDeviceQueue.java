/*
 * Runs asynchronous property reads, property writes and operation calls for one home device in
 * order, on one worker thread started on demand. addElement, awake and setWakeUp start a worker
 * only when isRunning is false, and addElement also waits while the device is marked sleeping; run
 * drains the queue through hasToSleepAfterRequest and may then send the device to sleep. All flags
 * and the list are guarded by the queue's monitor. processingElement marks the request in flight,
 * so removeRequests or close can cancel its callback by setting it to null. For devices with
 * wake-up support, failures with code 3 or 5 put the request back at the head and park the queue
 * until awake.
 */
package com.zalnoren.mbs.impl.services.hdm.util.async;

import com.zalnoren.mbs.impl.services.hdm.util.Activator;
import com.zalnoren.mbs.impl.services.hdm.util.Log;
import com.zalnoren.mbs.services.hdm.DeviceClassObject;
import com.zalnoren.mbs.services.hdm.HomeDevice;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.util.async.AsyncCallback;
import com.zalnoren.mbs.services.hdm.util.convert.Convert;
import com.zalnoren.util.time.Time;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class HomeDeviceQueue implements Runnable {
	private static final String THREAD_NAME = "HDM Util Async Queue Thread "; // +device.getUID()
	
	private HomeDevice device;
	private ArrayList queue;
	/**
	 * The request the worker has taken off the queue; the worker sets it to null before notifying,
	 * and if it finds it already null the request was cancelled and no callback is made.
	 */
	private QueueElement processingElement;
	/**
	 * True from the moment a caller decides to start a worker until that worker exits, so at most
	 * one worker runs for this queue.
	 */
	private boolean isRunning;
	/**
	 * Set by the worker when a request fails while the device seems asleep; it stops addElement
	 * from starting a worker and is cleared by awake or by setWakeUp(false).
	 */
	private boolean isSleeping;
	/**
	 * Set by awake; during the drain it allows retries, and at the end it makes run force the
	 * device back to sleep.
	 */
	private boolean isAwaken;
	private boolean hasWakeUp;
	private boolean isClosed;
	
	public HomeDeviceQueue(HomeDevice device) {
		this.device = device;
		queue = new ArrayList(4);
		isRunning = false;
		hasWakeUp = WakeUpReflection.hasWakeUp(device);
		if (Log.getDebugAsync()) {
			String uid = device.getUID();
			if (hasWakeUp) {
				Log.debugAsync("The device "+uid+" or its parent supports WakeUp");
			} else {
				Log.debugAsync("The device "+uid+" doesn't support WakeUp");
			}
		}
		isSleeping = false;
		isAwaken = false;
		isClosed = false;
		processingElement = null;
	}

	/**
	 * Cancels the in-flight callback and drops queued requests; notifyAll cuts short a worker
	 * waiting in the retry loop, which then sees isClosed and exits.
	 */
	public void close() {
		synchronized (queue) {
			isClosed = true;
			processingElement = null;
			queue.clear();
			queue.notifyAll();
			if (Log.getDebugAsync()) {
				Log.debugAsync("Remove queue for device "+device.getUID());
			}
		}
	}

	public void setWakeUp(boolean hasWakeUp) {
		synchronized (queue) {
			if (isClosed) {
				return;
			}
			this.hasWakeUp = hasWakeUp;
			// Without wake-up support the sleep and awake states no longer apply, so both are
			// cleared.
			if (hasWakeUp == false) {
				isSleeping = false;
				isAwaken = false;
			}
			if (isRunning) {
				return;
			}
			if (queue.size() == 0) {
				return;
			}
			// Set inside the lock so a concurrent addElement or awake sees it and doesn't start a
			// second worker; the thread itself is started after the lock is released.
			isRunning = true;
		}
		String threadName = THREAD_NAME+device.getUID();
		if (Log.getDebugAsync()) {
			Log.debugAsync("The queue thread "+threadName+" for changed WakeUp support is starting...");
		}
		Activator.executeThread(this, threadName);
	}
	
	/**
	 * Called when the device wakes; clears the sleeping mark and starts a worker if requests are
	 * waiting and none runs. isAwaken stays true even when the queue is empty.
	 */
	public void awake() {
		synchronized (queue) {
			if (isClosed) {
				if (Log.getDebugAsync()) {
					Log.debugAsync("The async utility is closed and the awake event for device "+
							device.getUID()+" is skipped");
				}
				return;
			}
			isSleeping = false;
			isAwaken = true;
			if (queue.size() == 0) {
				if (Log.getDebugAsync()) {
					Log.debugAsync("The queue for the awaken device "+device.getUID()+" is empty");
				}
				return;
			}
			if (isRunning) {
				if (Log.getDebugAsync()) {
					Log.debugAsync("There is a thread processing the queue for awaken device "+
							device.getUID());
				}
				return;
			}
			isRunning = true;
		}
		String threadName = THREAD_NAME+device.getUID();
		if (Log.getDebugAsync()) {
			Log.debugAsync("The queue thread "+threadName+" for the awaken device is starting...");
		}
		Activator.executeThread(this, threadName);
	}

	/**
	 * A null callback removes everything, for example two queued plus one in flight returns 3;
	 * otherwise it matches callbacks by identity. A request already running is not stopped; only
	 * its notification is suppressed.
	 */
	public int removeRequests(AsyncCallback callback) {
		int number = 0;
		if (callback == null) {
			synchronized (queue) {
				number = queue.size() + (processingElement != null ? 1 : 0);
				processingElement = null;
				queue.clear();
				queue.notifyAll();
			}
		} else {
			synchronized (queue) {
				// Walks backwards so that removing an index doesn't shift the entries still to be
				// visited.
				for (int x = queue.size(); x-- > 0; ) {
					QueueElement element = (QueueElement) queue.get(x);
					if (element.callback == callback) {
						queue.remove(x);
						number++;
					}
				}
				if ((processingElement != null) && (processingElement.callback == callback)) {
					number++;
					processingElement = null;
					// Wakes a worker waiting out a retry timeout so it can check the change.
					queue.notifyAll();
				}
			}
		}
		return number;
	}

	public void addElement(QueueElement element) {
		synchronized (queue) {
			if (isClosed) {
				if (Log.getDebugAsync()) {
					Log.debugAsync("The async utility is closed and the request for "+
							element.dc+'.'+element.name+" is skipped");
				}
				return;
			}
			queue.add(element);
			if (Log.getDebugAsync()) {
				Log.debugAsync("Add request to queue for "+device.getUID()+','+element.dc+','+element.name);
			}
			if (isRunning) {
				if (Log.getDebugAsync()) {
					Log.debugAsync("There is a thread processing the queue for device "+device.getUID());
				}
				return;
			}
			// While sleeping, the request only waits in the queue until awake starts the worker.
			if (isSleeping) {
				if (Log.getDebugAsync()) {
					Log.debugAsync("The device "+device.getUID()+
							" is sleeping and the queue will not be processed");
				}
				return;
			}
			isRunning = true;
		}
		String threadName = THREAD_NAME+device.getUID();
		if (Log.getDebugAsync()) {
			Log.debugAsync("The queue thread "+threadName+" is starting...");
		}
		Activator.executeThread(this, threadName);
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		if (Log.getDebugAsync()) {
			Log.debugAsync("The thread for device "+device.getUID()+" is started and its queue will be processed");
		}
		// Returns true only when the drain ended while the device was marked awake, so the device
		// is put back to sleep after its queue empties.
		boolean needsSleep = hasToSleepAfterRequest(); // The queue thread exits in that method
		if (needsSleep) {
			if (Log.getDebugAsync()) {
				Log.debugAsync("The device "+device.getUID()+" will be forced to go to sleep");
			}
			try {
				WakeUpReflection.goToSleep(device);
			} catch(Throwable t) {
				Log.warningAsync(t.getMessage(), t);
			}
		} else {
			if (Log.getDebugAsync()) {
				Log.debugAsync("The device "+device.getUID()+" will not be forced to go to sleep");
			}
		}
	}

	// Private methods.
	
	private boolean hasToSleepAfterRequest() {
		// Worker loop: it takes the head under the lock, calls the device outside the lock so
		// other threads can enqueue or cancel meanwhile, and rechecks processingElement before
		// notifying. retries counts attempts during this whole worker run and is not reset per
		// element.
		QueueElement element = null;
		//check retries of last exception
		int retries = 1;
		while (true) {
			synchronized (queue) {
				if (isClosed) {
					if (Log.getDebugAsync()) {
						Log.debugAsync("The async utility is closed, the queue thread will exit "+
								"and all requests for device "+device.getUID()+" will be skipped");
					}
					return false;
				}
				if (isSleeping || (queue.size() == 0)) {
					if (Log.getDebugAsync()) {
						if (queue.size() == 0) {
							Log.debugAsync("The queue for device "+device.getUID()+
									" is empty and the queue thread will exit");
						} else {
							Log.debugAsync("The queue thread detects that the device "+device.getUID()+
									" is sleeping and the thread will exit");
						}
					}
					isRunning = false;
					// Consumes the awake mark, so only one forced sleep follows each awake.
					if (isAwaken) {
						isAwaken = false;
						return true;
					} else {
						return false;
					}
				}
				element = (QueueElement) queue.remove(0);
				processingElement = element;
			}
			// A device class object that doesn't exist is reported to the callback with code 2
			// unless the request was cancelled.
			DeviceClassObject dco = device.getDeviceClassObject(element.dc);
			if (dco == null) {
				boolean cancelled;
				synchronized (queue) {
					cancelled = (processingElement == null);
					processingElement = null;
				}
				if (!cancelled) {
					sendNoDCO(element);
				}
			} else {
				try {
					processRequest(element, dco);
				} catch(HomeDeviceException ex) {
					boolean cancelled;
					synchronized (queue) {
						// Only codes 3 and 5 on a device with wake-up support are treated as the
						// device being asleep; any other failure goes to the callback.
						if (hasWakeUp && 
								((ex.getCode() == 3) || 
								(ex.getCode() == 5))) {
							if (Log.getDebugAsync()) {
								Log.debugAsync("Exception occurred for "+device.getUID()+
										','+element.dc+','+element.name, ex);
							}
							//check async utility
							if (isClosed) {
								if (Log.getDebugAsync()) {
									Log.debugAsync("The async utility is closed, the thread will exit "+
											"and all requests for device "+device.getUID()+
											" will be skipped");
								}
								return false;
							}
							//check request
							if (processingElement == null) {
								if (Log.getDebugAsync()) {
									Log.debugAsync("The request is removed and callback will not "+
											"be notified for "+device.getUID()+','+element.dc+','+element.name);
								}
								// A cancelled request is neither retried nor reported; the loop
								// moves on to the next element.
								continue;
							}
							processingElement = null;
							//check awaken state
							if (isAwaken) {
								// With the default of 3 retries, the first failure leaves retries
								// at 1, so it becomes 2, then 3, and the third failure parks the
								// queue: at most three attempts in all.
								if (retries < AsyncDCOImpl.config.getRetries()) {
									if (Log.getDebugAsync()) {
										Log.debugAsync("The device "+device.getUID()+
											" is awaken and after that exception occurred. "+
											"Maybe the device is gone to sleep. "+
											"The last request "+element.dc+','+element.name+
											" will be retry after "+AsyncDCOImpl.config.getTimeout()+" ms");
									}
									retries++;
									queue.add(0, element);
									long time = AsyncDCOImpl.config.getTimeout();
									// Waits up to the timeout, recomputing the remaining time from
									// ticks because wait may return early. For example, waking
									// after 200 of 500 ms leaves 300. It stops at once if
									// removeRequests or close empties the queue.
									while ((queue.size() > 0) && (time > 0)) {
										long tick = Time.getTick();
										try {
											queue.wait(time);
										} catch(InterruptedException ie) {
											// Ignore this exception
										}
										time -= Time.getTick() - tick;
									}
									continue;
								} else {
									if (Log.getDebugAsync()) {
										Log.debugAsync("The device "+device.getUID()+" is awaken and after "+
												"that exceptions occurred. The last request "+element.dc+','+
												element.name+" is processed many times without result. "+
												"The device is sleeping and the request is returned back in the queue.");
									}
									// Retries are used up, so the device is treated as asleep and
									// will not be forced to sleep later.
									isAwaken = false;
								}
							} else {
								if (Log.getDebugAsync()) {
									Log.debugAsync("The device "+device.getUID()+" is sleeping and "+
											"the request for "+element.dc+','+element.name+
											" is returned back in the queue");
								}
							}
							//no awaken => return to the queue and start after the device awaken
							isSleeping = true;
							queue.add(0, element);
							isRunning = false;
							return false;
						}
						cancelled = (processingElement == null);
						processingElement = null;
					}
					if (!cancelled) {
						sendException(element, ex);
					}
				}
			}
			if (Log.getDebugAsync()) {
				Log.debugAsync("Release queue element for "+device.getUID()+','+element.dc+','+element.name);
			}
			// Handled elements go back to the pool; releaseElement clears their references.
			QueueElement.releaseElement(element);
		}
	}

	private void sendNoDCO(QueueElement element) {
		String message = "The home device "+device.getUID()+
				" doesn't have device class object "+element.dc;
		if (element.callback == null) {
			if (Log.getDebugAsync()) {
				Log.debugAsync("There is no callback for notification of the exception with message - "+
						message);
			}
		} else {
			if (Log.getDebugAsync()) {
				Log.debugAsync("The callback "+element.callback+
						" will be notified for exception with message - "+
						message);
			}
			HomeDeviceException ex = new HomeDeviceException(
					message, 2, null);
			try {
				element.callback.exceptionOccurred(ex);
			} catch(Throwable t) {
				Log.errorAsync(t.getMessage(), t);
			}
		}
	}

	private void sendException(QueueElement element, HomeDeviceException ex) {
		if (element.callback == null) {
			if (Log.getDebugAsync()) {
				Log.debugAsync("The exception occurred and there is no callback "+
						"for notification of the exception for "+device.getUID()+','+
						element.dc+','+element.name, ex);
			}
		} else {
			if (Log.getDebugAsync()) {
				Log.debugAsync("The exception occurred and the callback "+
						element.callback+" will be notified with the exception for "+
						device.getUID()+','+element.dc+','+element.name, ex);
			}
			try {
				element.callback.exceptionOccurred(ex);
			} catch(Throwable t) {
				Log.errorAsync(t.getMessage(), t);
			}
		}
	}

	/**
	 * For each kind, the device call runs first; then, under the lock, a null processingElement
	 * means the request was cancelled and the result is dropped. Exceptions thrown by callbacks
	 * are logged so the worker keeps going.
	 */
	private void processRequest(QueueElement element, DeviceClassObject dco) throws HomeDeviceException {
		if (element.isProperty) {
			if (element.isGetter) {
				if (Log.getDebugAsync()) {
					Log.debugAsync("The queue thread processing getProperty for "+
							device.getUID()+','+element.dc+','+element.name);
				}
				Object result = processGetter(element, dco);
				synchronized (queue) {
					if (processingElement == null) {
						if (Log.getDebugAsync()) {
							Log.debugAsync("The request getProperty is removed and callback "+
									"will not be notified for "+device.getUID()+','+
									element.dc+','+element.name);
						}
						return;
					}
					processingElement = null;
				}
				if (Log.getDebugAsync()) {
					Log.debugAsync("The callback "+element.callback+
							" will be notified with result "+result+
							" of getProperty for "+device.getUID()+','+
							element.dc+','+element.name);
				}
				try {
					element.callback.result(result);
				} catch(Throwable t) {
					Log.errorAsync(t.getMessage(), t);
				}
			} else {
				if (Log.getDebugAsync()) {
					Log.debugAsync("The queue thread processing setProperty for "+
							device.getUID()+','+element.dc+','+element.name);
				}
				processSetter(element, dco);
				synchronized (queue) {
					if (processingElement == null) {
						if (Log.getDebugAsync()) {
							Log.debugAsync("The request setProperty is removed and callback "+
									"will not be notified for "+device.getUID()+','+
									element.dc+','+element.name);
						}
						return;
					}
					processingElement = null;
				}
				if (element.callback == null) {
					if (Log.getDebugAsync()) {
						Log.debugAsync("There is no callback for notification of setProperty for "+
								device.getUID()+','+element.dc+','+element.name);
					}
				} else {
					if (Log.getDebugAsync()) {
						Log.debugAsync("The callback "+element.callback+
								" will be notified with result "+null+
								" of setProperty for "+device.getUID()+','+
								element.dc+','+element.name);
					}
					try {
						element.callback.result(null);
					} catch(Throwable t) {
						Log.errorAsync(t.getMessage(), t);
					}
				}
			}
		} else {
			if (Log.getDebugAsync()) {
				Log.debugAsync("The queue thread processing invokeOperation for "+
						device.getUID()+','+element.dc+','+element.name);
			}
			Object result = processOperation(element, dco);
			synchronized (queue) {
				if (processingElement == null) {
					if (Log.getDebugAsync()) {
						Log.debugAsync("The request invokeOperation is removed and callback "+
								"will not be notified for "+device.getUID()+','+element.dc+','+element.name);
					}
					return;
				}
				processingElement = null;
			}
			if (element.callback == null) {
				if (Log.getDebugAsync()) {
					Log.debugAsync("There is no callback for notification of invokeOperation "+
							"result for "+device.getUID()+','+element.dc+','+element.name);
				}
				return;
			}
			if (Log.getDebugAsync()) {
				Log.debugAsync("The callback "+element.callback+
						" will be notified with result "+result+
						" of invokeOperation for "+device.getUID()+','+
						element.dc+','+element.name);
			}
			try {
				element.callback.result(result);
			} catch(Throwable t) {
				Log.errorAsync(t.getMessage(), t);
			}
		}
	}

	/**
	 * Builds the getter name from the property name, for example "power" becomes "getPower", and
	 * calls that public no-argument method on the object through reflection.
	 */
	private static Object processGetter(QueueElement element, DeviceClassObject dco) throws HomeDeviceException {
		try {
			String methodName = "get"+Character.toUpperCase(element.name.charAt(0)) +
					element.name.substring(1);
			Method method = dco.getClass().getMethod(methodName, new Class[0]);
			return method.invoke(dco, new Object[0]);
		} catch(Throwable t) {
			throwHomeDeviceException(t);
			return null;
		}
	}

	private static void processSetter(QueueElement element, DeviceClassObject dco) throws HomeDeviceException {
		try {
			Convert.setDCOProperty(dco, element.name, element.value);
		} catch(Throwable t) {
			throwHomeDeviceException(t);
		}
	}

	private static Object processOperation(QueueElement element, DeviceClassObject dco) throws HomeDeviceException {
		try {
			// The request value holds the operation's argument array.
			return Convert.invokeDCOOperation(dco, element.name, (Object[])element.value);
		} catch (Throwable t) {
			throwHomeDeviceException(t);
			return null;
		}
	}

	/**
	 * Unwraps the reflection wrapper so a HomeDeviceException keeps its own code, which the retry
	 * logic reads (3 or 5). Any other error is wrapped with code 2.
	 */
	private static void throwHomeDeviceException(Throwable t) throws HomeDeviceException {
		if (t instanceof InvocationTargetException) {
			t = ((InvocationTargetException)t).getTargetException();
		}
		if (t instanceof HomeDeviceException) {
			throw (HomeDeviceException)t;
		} else {
			throw new HomeDeviceException(
					t.getMessage(), 2, t);
		}
	}
}
