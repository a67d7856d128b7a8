/*
 * Runs queued DriverFinder jobs one at a time on a dedicated event thread for the device manager.
 * When the queue is empty, run() marks the thread idle, arms timer 1 and waits on the queue. If
 * that timer fires, timer() clears the manager's reference to this thread and stops the loop. Each
 * job is guarded by timer 0. If a job overruns, timer() hands the queue to a new AttachmentThread
 * built from this one, and the stuck thread exits once the job returns. The running flag and the
 * queue monitor are shared by run(), stop() and timer().
 */
package com.zalnoren.mbs.impl.services.device;

import com.zalnoren.mbs.framework.event.EventThread;
import com.zalnoren.util.ref.TimerRef;
import com.zalnoren.util.timer.TimerListener;

/**
 * This class represents the Attachment Thread in Device Manager 
 * that is responsible for the calculation and establishment of 
 * attachments between devices and drivers.
 */

class AttachmentThread extends EventThread implements TimerListener {
	
	/**
	 * Both values are milliseconds.
	 */
	public static long ATTACHMENT_TIMEOUT = 30000, IDLE_TIMEOUT = 10000;
	
	private DeviceManager devManager;
	private boolean running = true;
	
	public AttachmentThread(ThreadGroup group, String name, int priority, DeviceManager devManager) {
		super(group, name, priority);
		this.devManager = devManager;
	}

	public AttachmentThread(EventThread prevThread, DeviceManager devManager) {
		super(prevThread);
		this.devManager = devManager;
	}

	public boolean checkTime() {
		return true;
	}

	public int getThreadPriority() {
		return 5;
	}

	public void newEventDispatcher() {
	}
	
	public void print(Throwable e) {
		DeviceManagerActivator.error("[DM] Unexpected error during device attachment ", e);
	}
	
	/**
	 * Insertion happens under the queue lock, so it cannot slip between run()'s empty-queue check
	 * and its wait.
	 */
	public void addEvent(Object event, boolean priority) {
		synchronized(queue) {
			super.addEvent(event, priority);
		}
	}

	public void run() {
		while (running) {
			try {
				synchronized (queue) {
					// bit 1 - terminated
					if ((state & 1) != 0) {
						return;
					}

					while ((element = queue.get()) == null) {
						if (!running) {
							return;
						}
						try {
							// bit 2 - idle
							state |= 2;
							// Timer id 1 selects the idle branch of timer(), which clears running;
							// the wait runs one second longer than this timer.
							TimerRef.notifyAfter(this, IDLE_TIMEOUT, 1);
							queue.wait(IDLE_TIMEOUT+1000);
							if ((state & 1) != 0 || !running) {
								return;
							}
							// Clears the idle bit after a wake-up; the 0xfd mask also drops any
							// bits above the lowest eight.
							state &= 0xfd;
						
						} catch (InterruptedException _ex) {
						
						} finally {
							// Removing the idle timer on every pass stops a stale timer from
							// ending the thread after an event has arrived.
							TimerRef.removeListener(this, 1);
						}
					}
				}
				// Runs outside the queue lock, so addEvent can keep queueing while a job runs.
				processEvent();
				
			} catch (Throwable t) {
				print(t);
			}
		}
	}

	public void processEvent() {
		DriverFinder attachment = null;
		synchronized (queue) {
			attachment = (DriverFinder)element;		
		}
		if (attachment != null) {
			// Watchdog: if run() exceeds ATTACHMENT_TIMEOUT, timer(0) replaces this thread.
			TimerRef.notifyAfter(this, ATTACHMENT_TIMEOUT, 0);
			try {
				attachment.run();
			} catch (Throwable t) {
				print(t);
			}
			TimerRef.removeListener(this, 0);
			attachment.releaseObjects();
		}
	}
	
	public void stop() {
		devManager.setAttachmentThread(null);
		running = false;
		synchronized (queue) {
			queue.notifyAll();
		}
	}

	public void timer(int id) {
		if (id == 0) { //attachment
			// The replacement is registered before this thread stops, so new events go to it while
			// this thread finishes the stuck job and then exits.
			AttachmentThread at = new AttachmentThread(this, devManager);
			devManager.setAttachmentThread(at);
			at.start();
			this.running = false;
			synchronized (queue) {
				queue.notifyAll();
			}
		
		} else if (id == 1) { //idle
			devManager.setAttachmentThread(null);
			this.running = false; //terminate
			synchronized (queue) {
				queue.notifyAll();
			}
		}
	}
	
}
