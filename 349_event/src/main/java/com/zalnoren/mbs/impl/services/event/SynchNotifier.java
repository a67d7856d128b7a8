/*
 * Delivers an event synchronously to a list of handlers on a worker thread while the constructing
 * thread watches the time. The constructor starts run() on a pool thread, or on a new thread if no
 * pool is available. It then waits in a loop until run() sets finished and notifies it. If a
 * handler recorded in the inherited bad fields overruns the event's timeout, the watcher marks it
 * hanged and posts a hanged-handler event. It may also blacklist and untrack the handler, then
 * starts a new notifier that resumes delivery after it.
 */
package com.zalnoren.mbs.impl.services.event;

import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.time.Time;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

class SynchNotifier extends HangedCallback implements Runnable {
	Event event;
	Object perm;
	HandlersTracker tracker = EventAdminImpl.tracker;
	boolean finished = false;
	
  public SynchNotifier(SimpleArrayList handlers,
                       Event event, 
                       Object perm,
                       int i,
                       int j,
                       EventAdminImpl eventAdmin) { 
  	this.i = i;
    this.j = j;
    // Without a tracker no delivery thread is started and the constructor returns at once.
    if (this.tracker == null) return;
    
    this.handlers = handlers;
    this.event = event;
    this.perm = perm;
    
  	boolean newHanged = false;
  	int timeout = EventAdminImpl.getTimeout(event);  	
    ThreadPoolManager thPool = (ThreadPoolManager)EventAdminImpl.thPoolTracker.getService();
    if (thPool == null) 
    	new Thread(this, "EventAdmin Synch Dispatcher").start();
    else 
    	thPool.execute(this, "EventAdmin Synch Dispatcher");
    
    for(;;){
    	HandlerWrapper blacklist = null; 
      EventHandler badHandler = null;
    	synchronized(this) {
    	  if (finished) return;
    	  
        // wait (timeout)
        try {
          // The wait wakes early on run()'s notify; the extra 200 on top of the timeout leaves
          // room for a handler that is just finishing.
          wait(timeout + 200);        
        } catch (Throwable _t) {}
        
        if (finished) return;
        
    		// get back new hanged handler
    		if (bad == null) continue;
    	  long delta = Time.getTick() - time;
    	  // A handler counts as hanged only when the time elapsed since its recorded start exceeds
    	  // the event timeout; otherwise the wait repeats.
    	  if (delta <= timeout) continue;
    	  
    	  newHanged = true;
    	  
        // add hanged
        HandlerWrapper.addHanged(bad, badService);
        
        // Bumping id means it no longer matches the id the running delivery captured at its start.
        id++;
        
        badHandler = badService;
        
        Event hangedEvent = EventAdminImpl.getHangedHandlerEvent(badService, event, bad);
        eventAdmin.dispatchEvent(hangedEvent, hangedEvent.getTopic(), false, true, true, null);
    		
        // blacklist if needed    		
        if (Activator.blacklist) {
          blacklist = bad; 
          blacklist.blacklisted = true;
        }
    	}
    	
    	if (newHanged) {
    	  Log log = Activator.log;
    	  if (log != null)
    		  log.warning(NLS.fmt("[Event Admin] Hanged Synch EventHandler: {0} loaded by {1}", badHandler, badHandler.getClass().getClassLoader()), null);
    	}
    	
      // blacklist the hanged handler    	
    	if (blacklist != null) {
    	  Log log = Activator.log;
    	  if (log != null) 
    	  	log.warning(NLS.fmt("[Event Admin] Blacklisting Hanged Synch EventHandler: {0}", badHandler), null);
        
        HandlersTracker tracker = EventAdminImpl.tracker;
        if (tracker != null) synchronized (tracker) {
        	tracker.untrack(blacklist, false);
        }
    	}
    	
    	if (newHanged) {
        // Skips past the hanged handler. For example, with a list of size 3 and j = 2, delivery
        // moves to the next pair (i + 2) at j = 0.
        SimpleArrayList handlerList = (SimpleArrayList)handlers.data[this.i];
        if (this.j == handlerList.size - 1) {
          this.j = 0; this.i += 2;
        } else this.j++;
        
        // continue deliver the event to the rest of the handlers
        if (this.i < handlers.size) 
        	new SynchNotifier(handlers, event, perm, this.i, this.j, eventAdmin);
    	}
    	
   	  return;
    }
  }

  public void run() {
  	
  	// Captured once, so a later bump by the watching constructor can be told apart.
  	int id = this.id;
  	int state = 0;
  	// true for the initial synch reference
  	boolean prepare = true;  	
    for (int i = this.i; i < handlers.size; i++) { 
    	this.i = i;
      // Entries come in pairs, a handler list then an array, so ++i and the loop's i++ advance by
      // two.
      state = EventAdminImpl.deliverEvent(event, (SimpleArrayList)handlers.data[i], (Object[])handlers.data[++i], tracker, perm, this, id, j, -1, null, prepare);
      if (state == 2) return; // stop if there is a hanged handler 
      // A state of 0 keeps the prepare flag on for the next pair.
      prepare = (state == 0);
    }
    synchronized (this) {
      // Set under the monitor so the waiting constructor sees it when notified.
      finished = true;                  
      notify();
    }
  }
}
