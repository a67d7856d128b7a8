/*
 * Hands one delivery job to a privileged action: a caller first calls a lock method to store
 * either an event, handler list and permission, or an async queue, and then runs the action. run
 * copies those fields, clears them, frees the lock and wakes waiting callers, and then either
 * starts the queue or delivers the event.
 */
package com.zalnoren.mbs.impl.services.event;

import java.security.PrivilegedAction;

import org.osgi.service.event.Event;

/**
 * Used to ensure All Permission when calling the deliverhandlers in the synch event thread when security is enabled.
 */
class PA implements PrivilegedAction {
	Event e;
	SimpleArrayList hs;
	Object[] d;
	HandlersTracker t;
	Object p;
	ASynchQueue queue;

	boolean locked = false;
	int waiting = 0;
	
	EventAdminImpl eadmin;
	
	PA(EventAdminImpl eadmin) {
		this.eadmin = eadmin;
	}
	
	synchronized void lock(Event event, SimpleArrayList handlers, Object perm) {
		// Waits while another job holds the lock; the count lets run skip notifyAll when no one
		// waits.
		while (locked) {
			try {
				waiting++;
				this.wait();
			} catch (Exception e){
				// do nothing
			}
			waiting--;
		}
		locked = true;
		this.e = event;
		this.hs = handlers;
		this.p = perm;
	}

	synchronized void lock(ASynchQueue queue) {
		while (locked) {
			try {
				waiting++;
				this.wait();
			} catch (Exception e){
			}
			waiting--;
		}
		locked = true;
		this.queue = queue;
	}

	public Object run() {
		ASynchQueue q = queue;
		Event e = this.e;
		SimpleArrayList hs = this.hs;
		Object p = this.p;
		// Freeing the lock before delivery lets the next caller store its job while this one is
		// still delivering.
		synchronized (this) { // allow any new lock
			locked = false;
			this.e = null;
			this.hs = null;
			this.p = null;
			this.queue = null;
			if (waiting > 0) {
				this.notifyAll();
			}
		}
		// A stored queue means the queue form of lock was used; otherwise the event is delivered.
		if (q != null) {
			eadmin.startAsynchQueue(q, false);
		} else {
			if (Activator.useWatchdogSynch) {
				new SynchNotifier(hs, e, p, 0, 0, eadmin);
			} else {
				EventAdminImpl.deliverEvents(hs, e, p);
			}
		}
		return null;
	}

}
