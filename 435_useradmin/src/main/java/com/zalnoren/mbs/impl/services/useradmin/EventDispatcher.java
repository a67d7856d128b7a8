/*
 * Delivers queued user admin events to listeners through ListenersManager on its own EventThread.
 * Two timers watch it: id 0 fires when one notification exceeds NOTIFY_TIMEOUT ms, and id 1 fires
 * after IDLE_TIMEOUT ms with an empty queue. Either way this thread retires. On a timeout, the
 * manager gets a replacement built from this thread; when idle, it gets null. The run loop works
 * inside the resource manager's object context and switches back to the bundle context when it
 * ends.
 */
package com.zalnoren.mbs.impl.services.useradmin;

import com.zalnoren.mbs.framework.event.EventThread;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.TimerRef;
import com.zalnoren.util.timer.TimerListener;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;

/**
* Dispatcher of user admin events. 
*/
public class EventDispatcher extends EventThread implements TimerListener {
    public static long NOTIFY_TIMEOUT = 30000;
	public static long IDLE_TIMEOUT = 10000;

	private ListenersManager listenerManager;
	private boolean running = true;

	private EventDispatcher(String name, int size, ListenersManager listenerManager){
		super(null, name, size);
		this.listenerManager = listenerManager;
	}

	private EventDispatcher(EventThread eventThread, ListenersManager listenerManager){
		super(eventThread);
		this.listenerManager = listenerManager;
	}

	public boolean checkTime(){
		return true;
	}

	public int getThreadPriority(){
		 return 5;
	}

	public void newEventDispatcher(){
	}

	public void print(Throwable t){
		listenerManager.log.error(NLS.fmt("[UserAdmin EventDispatcher] Unexpected error: {0}", t.toString()), t);
	}

	public void addEvent(Object event, boolean check){
		synchronized (queue) {
			// Adding to an empty queue cancels a pending idle timer, so the thread is not retired
			// while work arrives.
			if(queue.size() == 0)TimerRef.removeListener(this, 1);
			super.addEvent(event, check);
		}
	}

	public void run(){
		if (Activator.resManager != null)
			Activator.resManager.switchToObjectContext(this);
		
		try{
		while (running) {
			try {
				synchronized (queue) {
					// Bit 1 of state means stop was requested. Bit 2 marks waiting and is cleared
					// with 0xfd after a wake-up.
					if ((state & 1) != 0) {
						break;
					}
					while ((element = queue.get()) == null && running) {
						try {
							state |= 2;
							queue.wait();
							if ((state & 1) == 0) {
								state &= 0xfd;
							} else {
								return;
							}
						} catch (InterruptedException e) {
							// ignored, the queue is checked again
						}
					}
				}
				processEvent();
			} catch (Throwable t) {
				print(t);
			}
		}
		}finally{
			if (Activator.resManager != null)
				Activator.resManager.switchToBundleContext(Activator.bundle);
		}
	}

	public void processEvent(){
		if(element != null){
			// The watchdog is armed before notifying and removed in finally, so a notification
			// that finishes normally never triggers it.
			TimerRef.notifyAfter(this, NOTIFY_TIMEOUT, 0);
			try {
				listenerManager.notifyListeners(element);					
			} finally {
				TimerRef.removeListener(this, 0);
			}
		}
		if(running){
			synchronized (queue) {
				// The idle timer is armed only when nothing is left queued.
				if(queue.size() == 0)
					TimerRef.notifyAfter(this, IDLE_TIMEOUT, 1);
			}
		}
	}

	/**
	 * Notifies running thread.
	 * 
	 */
	public void stop(){
		// Detaching from the manager first stops new events from reaching this thread before it is
		// woken to exit.
		listenerManager.setEventDispatcher(null);
		running = false;
		synchronized (queue) {
			queue.notifyAll();
		}
	}

	public void timer(int i){
		if(i == 0){//listener notification timed out
			// element still holds the stuck event, whose current field is the listener reference
			// being notified.
			ListenersManager.EventData e = (ListenersManager.EventData) element;
			ServiceReference ref = e.current;
			Bundle b = ref == null ? null : ref.getBundle();
			Object target = b == null ? "N/A" :
				"#" + b.getBundleId() + " " + b.getSymbolicName();

			Activator.log.fault(0,
					NLS.fmt(
							"[User Admin] Event Dispatcher could not notify listener from bundle " +
							"{0} for the preset time. Please consider removing the slow element, " +
							"to ensure the best system performance.",
							target),
							null);

			// Type 2 selects the constructor that builds from this EventThread, so the name and
			// size arguments are not used.
			EventDispatcher newThread = createEventDispatcher((byte) 2
					, null
					, -1
					, listenerManager
					, this);
			listenerManager.setEventDispatcher(newThread);

			running = false;
			synchronized (queue) {
				queue.notifyAll();
			}
		}else if(i == 1){//case idle event dispatcher thread
			listenerManager.setEventDispatcher(null);

			running = false;
			synchronized (queue) {
				queue.notifyAll();
			}
		}
	}

	/**
	 * Type 1 creates a fresh named thread with the given queue size, and any other type derives
	 * from eventThread. The thread starts in the bundle context, the earlier context is restored,
	 * and null is returned if creation or start throws.
	 */
	static EventDispatcher createEventDispatcher(byte type, String name, int size, ListenersManager listenerManager, EventThread eventThread){
		EventDispatcher disp;
		String context = null;
		if(Activator.resManager != null)
			context = Activator.resManager.switchToBundleContext(Activator.bundle);
		try{
			disp = type == 1 ? new EventDispatcher(name, size, listenerManager) : new EventDispatcher(eventThread, listenerManager);
			disp.start();
		} catch (Throwable t) {
			disp = null;
		} finally {
			if(context != null && Activator.resManager != null)
				Activator.resManager.switchToContext(context);
		}
		return disp;
	}
}
