/*
 * Queues hotplug events and delivers them to registered listeners on a worker thread that addEvent
 * starts only when none is running; the thread exits as soon as the queue is empty. The queue list
 * is both the lock and the monitor for running, so addEvent, stop, waitCompleted and the dequeue
 * step in run all see one consistent state. Listeners are called in registration order while the
 * listeners lock is held. After they return, the event's device id goes to LibUsb.unrefDevice
 * unless it is one of two excluded ids.
 */
package com.zalnoren.mbs.impl.services.usb.libusb;

import com.zalnoren.mbs.impl.services.usb.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Service for firing events about the Attaching and Detaching devices, emitted by
 * the bottom layer.
 */
public class HotplugAdmin implements Runnable {

	private final List hotplugEventQueue = new ArrayList(1);
	
	private boolean running;
	
	private static final String MODULE = "[HotplugAdmin] ";
	
	private Thread thread;
	
	private final List listeners = new ArrayList(1);
	
	private int count;
	
	void addEvent(HotplugEvent event) {
		
		synchronized (hotplugEventQueue) {			
			
			hotplugEventQueue.add(event);
			
			// run clears running under this same lock just before it returns, so an event added
			// after that point always gets a fresh thread rather than being stranded.
			if (!running) {
				
				running = true;
				 // count only grows, so successive threads are named with suffixes 0, 1, 2 and so
				 // on.
				 this.thread = new Thread(this, "javax.usb HotplugAdmin " + count++);
				thread.start();
			
			}
		}
	}
	
	void stop() {

		synchronized (hotplugEventQueue) {
			// To prevent any listener to be called.
			hotplugEventQueue.clear();

			if (running) {
				try {
					thread.join(Constants.MAX_DELAY);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}
	}
	
	void waitCompleted() {
		
		synchronized (hotplugEventQueue) {
			// notifyAll in run wakes this wait once run has set running to false. The MAX_DELAY
			// timeout of 10000 ms makes the loop recheck the condition even if that wake is
			// missed.
			while (hotplugEventQueue.size() > 0 || running) {
				try {
					hotplugEventQueue.wait(Constants.MAX_DELAY);
				} catch (InterruptedException e) {
					// ignore
				}
			}
		}
	}
	
	public void registerListener(HotplugEventListener listener) {
		
		synchronized (listeners) {
			listeners.add(listener);
		}
	}
	
	public HotplugEventListener unregisterListener(HotplugEventListener listener) {
		
		HotplugEventListener result = null;
		
		synchronized (listeners) {
			// Returns null when the listener was not registered. If it was added twice,
			// List.remove drops only the first occurrence, so it is still notified once per event.
			if (listeners.remove(listener)) {
				
				result = listener;
			}
		}
		return result;
	}
	
	
	public void run() {
		
		while (true) {
			
			HotplugEvent event = null;
			
			synchronized (hotplugEventQueue) {
				
				if (hotplugEventQueue.size() > 0) {
					
					// Events leave in arrival order, one per pass. The queue lock is released
					// before listeners run, so addEvent is not blocked by a slow listener.
					event = (HotplugEvent)hotplugEventQueue.remove(0);
				
				} else {
					
					running = false;
					hotplugEventQueue.notifyAll();
					return;
				}	
			}
			
			synchronized (listeners){
				
				Iterator it = listeners.iterator();
							
				while (it.hasNext()) {
					
					HotplugEventListener listener = (HotplugEventListener)it.next();	
					
					try {
								
						listener.onEvent(event);
								
					} catch (Exception e) {
					
						Logger.error(MODULE + " Listener notification error", e);
						// try next listener
					}
				}
			}
						
			Long deviceId = event.getDeviceId();
			
			if (deviceId != null) {
				
				// Devices with these two ids are not unreferenced.
				if ((deviceId.longValue() != 1080L) && deviceId.longValue() != (1014L) ) { 
				
					LibUsb.unrefDevice(deviceId);
				}
			}
		}
	}
}
