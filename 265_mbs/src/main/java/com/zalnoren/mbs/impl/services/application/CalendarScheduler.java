/*
 * Drives per-minute timer events for ScheduledApplication services whose topic is
 * org/osgi/application/timer. The constructor registers a service listener and collects the time
 * schedules already registered. serviceChanged then keeps the timeSchedules vector current and
 * starts or stops the repeating TimerRef notification. Each tick runs directly, or through
 * doPrivileged when Activator.security is set. It re-arms itself for just after the next minute
 * boundary and, once the minute has changed, builds a dictionary of calendar fields for
 * processSchedules. processSchedules posts a timer event through EventAdmin for the first schedule
 * whose filter matches.
 */
package com.zalnoren.mbs.impl.services.application;

import com.zalnoren.mbs.impl.services.application.container.Activator;
import com.zalnoren.mbs.services.eventadmin.EventProperties;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.TimerRef;
import com.zalnoren.util.timer.TimerListener;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Calendar;
import java.util.Dictionary;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.application.ScheduledApplication;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class CalendarScheduler implements TimerListener, ServiceListener, 
                                                        PrivilegedAction{
	BundleContext bc = null;
	/**
	 * Minute of the last processed tick. -1 means no schedule is active, so the next tick only
	 * records the minute and posts nothing.
	 */
	int lastMinute = -1;
	/**
	 * References to the registered time schedules. serviceChanged and processSchedules guard the
	 * vector by synchronizing on the vector itself.
	 */
	Vector timeSchedules = new Vector(1, 2);
	
    public CalendarScheduler(BundleContext bc) {
		this.bc = bc;
        try {
            // The LDAP filter limits notifications to services registered under the
            // ScheduledApplication class name.
            bc.addServiceListener(this,
                                  "(objectclass=" +
                                          ScheduledApplication.class.getName() 
                                       + ')');
        } 
        catch (Exception e) {
            Activator.ERROR("Error registering calendar as service listener! ", e);
        }
        
        // Setting lastMinute to 0 rather than -1 lets the first tick process schedules at once,
        // provided the current minute is not 0. timer(1) then starts the per-minute chain.
        if (checkTimeSchedules()){
        	lastMinute = 0;
            timer(1);
        }
	} 

	// signal stop - using TimerRef. 
    public void stop() {
        // Drops both the service listener and the pending timer notification with id 1, so no
        // later ticks or registrations reach this object.
        bc.removeServiceListener(this);        
        TimerRef.removeListener(this, 1);
	}
    
    public void timer(int timerId){
        // With security on, the work runs through run() inside doPrivileged, so the tick executes
        // with this code's own permissions rather than its callers'.
        if (Activator.security){
            AccessController.doPrivileged(this);
        }
        else {
            timer0();
        }
    }
    
    /**
     * PrivilegedAction entry point used by timer. The result is not used, so it returns null.
     */
    public Object run(){
        timer0();
        return null;
    }
    
    // checks if minute passed and generates event if necessary - using TimerRef
    private void timer0(){
    	Calendar c = Calendar.getInstance();
        // Aims one second past the next minute boundary. At 30 seconds the wait is 61000 - 30000 =
        // 31000 ms, which lands at about second 1 of the following minute. The next notification
        // is queued before the minute is checked.
        int secs = c.get(Calendar.SECOND);

        // we want to be in the beginning of the minute
        int waitMinute = 1000 * 61 - (secs * 1000);
        
        // wait for next minute's start
        TimerRef.notifyAfter(this, waitMinute, 1);
        
        int minute = c.get(Calendar.MINUTE);

        // Read before lastMinute is overwritten, so a tick that follows a reset to -1 only records
        // the minute.
        boolean processSchedules = (lastMinute != -1);

        // This check also absorbs extra ticks that land inside a minute already processed, such as
        // the one started by a new registration.
        if (lastMinute != minute) {
            lastMinute = minute;
            
            // get time properties 
            Dictionary timeProps = new EventProperties();
            // Field types matter for filter matching: year is an Integer and the rest are Bytes.
            // Month follows Calendar's zero-based count (January is 0), and day_of_week follows
            // Calendar's numbering where Sunday is 1.
            timeProps.put("year", new Integer(c.get(Calendar.YEAR)));
            timeProps.put("month", new Byte((byte) c.get(Calendar.MONTH)));
            timeProps.put("day", new Byte((byte) c.get(Calendar.DAY_OF_MONTH)));
            timeProps.put("day_of_week", new Byte((byte) 
                                                      c.get(Calendar.DAY_OF_WEEK)));
            timeProps.put("hour", new Byte((byte) c.get(Calendar.HOUR_OF_DAY)));
            timeProps.put("minute", new Byte((byte) c.get(Calendar.MINUTE)));

            if (processSchedules){
            
                if (Activator.LOG_DEBUG) {
                    Activator.DEBUG(NLS.fmt("Processing schedules time properties: {0}",                                                                 timeProps.toString()), null);
                }            
                
                // any time scheduled applications registered? 
                processSchedules(timeProps);
            }
        }
    }

	public void serviceChanged(ServiceEvent event) {
		// Only schedules whose topic is the timer topic are tracked. The contains check skips a
		// reference that checkTimeSchedules has already added.
		if (event.getType() ==  ServiceEvent.REGISTERED){
		    if (checkTimeSchedule(event.getServiceReference())){
		        
		        synchronized (timeSchedules){
		            
        			if (!timeSchedules.contains(event.getServiceReference())){
        				ServiceReference sRef = event.getServiceReference();
        				timeSchedules.addElement(sRef);
        				if (Activator.LOG_DEBUG) {
        				    Activator.DEBUG(NLS.fmt("ScheduledApplication service reference added: {0}",             
        	                        sRef != null ? sRef.toString() : null), null);
        				}    

        				// Starts or re-arms the tick chain. If lastMinute was -1, this first tick
        				// only records the minute, so events begin at the next minute change.
        				timer(1);
        			}
        		
		        }
		    }
		}
		else if (event.getType() ==  ServiceEvent.UNREGISTERING){		    
	        if (checkTimeSchedule(event.getServiceReference())){
	            
	            synchronized (timeSchedules){
	                
	                ServiceReference sRef = event.getServiceReference();
	                timeSchedules.removeElement(sRef);
        			if (Activator.LOG_DEBUG) {
        				Activator.DEBUG(NLS.fmt("ScheduledApplication service reference removed: {0} ",             
                             sRef != null ? sRef.toString() : null), null);
        			}    
    
        			// With no schedules left, the timer notification is cancelled and lastMinute
        			// is reset to -1, so a later registration starts fresh.
        			if (timeSchedules.size() == 0){
        			    TimerRef.removeListener(this, 1);
        				lastMinute = -1;
        			}
	            }
            }
		}
	}
	
	// processes each schedule - gets its event filter, checks its match with timeProps
	// and if a match occurs, posts a timer event through EventAdmin
	private void processSchedules (Dictionary timeProps){
	    // Declared outside the loop so the outer finally can release the EventAdmin service
	    // obtained inside it.
	    ServiceReference schedule = null;
		ServiceReference eventAdminRef = null;		
	    EventAdmin eventAdmin = null;
	    
		try{
    		// Holding the vector's lock keeps serviceChanged from altering the list during
    		// iteration.
    		synchronized(timeSchedules){    
    
    		    for(int i = 0; i < timeSchedules.size(); i++){
    		        schedule = (ServiceReference)timeSchedules.elementAt(i);
    		        ScheduledApplication appSch = null;
    		        
    		        try {
    		            
    		            appSch = (ScheduledApplication) bc.getService(schedule);
    		            
        		        if (Activator.LOG_DEBUG) {
        		            Activator.DEBUG(NLS.fmt("Processing schedule {0}",             
        	                        appSch != null ? appSch.toString() : null), null);
        		        }          		
        
        		        // process schedule properties and check their match                      
        		        String filter = appSch.getEventFilter();        
        		        // A null filter matches every minute. Otherwise the filter is evaluated
        		        // against timeProps; for example, (minute=0) matches once an hour.
        		        if ((filter!= null) && 
        		               !bc.createFilter(filter).match(timeProps)){
        		            continue;
        		        }
        
        		        // EventAdmin is looked up only after a schedule has matched.
        		        eventAdminRef = bc.getServiceReference(EventAdmin.class.getName());        
        		        if (eventAdminRef != null){            
            	            eventAdmin = (EventAdmin)bc.getService(eventAdminRef);        
            	        }
        		        
        		        // Whether the event is posted or EventAdmin is missing, the method then
        		        // returns. So at most one schedule is handled per minute: the first
        		        // matching one in vector order.
        		        if (eventAdmin == null){
        		            Activator.INFO("[CalendarScheduler]"+
        		                    "EventAdmin service is unaccessable!" +
        		                    "Can't process schedules");        
        		        }
        		        else {
        		            Event event = new Event("org/osgi/application/timer",                                                  
        		                                            timeProps);
            		        eventAdmin.postEvent(event);
            
            		        if (Activator.LOG_DEBUG) {
            		            Activator.DEBUG(NLS.fmt("Posting event through EventAdmin: {0}",
                                    event.toString()), null);
            		        }
        		        }
        		        
        		        // we don't need it the whole loop
        		        return;
    		        }
    		        catch (Throwable t){
    		            Activator.ERROR("[CalendarScheduler] Error while"+
    		                   " processing time schedule!", t);                    
                        if (appSch != null){
                            Activator.INFO(NLS.fmt("[CalendarScheduler] The schedule is {0}", appSch));
                        }   
    		        }
    		        finally {    		            
    		            // Runs on continue, on return and on exceptions alike, so each schedule's
    		            // service is released in every iteration.
    		            bc.ungetService(schedule);
    		        }
    		        
    		    }
    		}
        } 
        catch (Throwable t){
            Activator.ERROR("[CalendarScheduler] Error while processing time schedules!", t);
        }
	    
        finally {    	        
            // Released only when getService actually returned an instance.
            if (eventAdminRef != null && eventAdmin != null){
                bc.ungetService(eventAdminRef);
            }
        }
    }
	
	// check if there are already registered time schedules
    private boolean checkTimeSchedules(){
        boolean result = false;
    	try {
    		// Called from the constructor before any tick, so the vector is filled without
    		// locking. Returns true when at least one time schedule exists, even if it was already
    		// in the vector.
    		ServiceReference[] schedules = bc.getServiceReferences(ScheduledApplication.class.getName(), null);
    		if ((schedules != null) && (schedules.length > 0)){
    			for (int i = 0; i < schedules.length; i++){
    				if (checkTimeSchedule(schedules[i])){
    					if (!timeSchedules.contains(schedules[i])){
    						timeSchedules.addElement(schedules[i]);
    					}
    					result = true;
    				}
    			}
    		}
    	}
    	catch (Throwable t){
    		Activator.ERROR("[CalendarScheduler]", t);
    	}
    	return result;
    }
    
    /**
     * Fetches the service only to read its topic and always ungets it in finally. Exceptions
     * propagate to the caller.
     */
    private boolean checkTimeSchedule(ServiceReference sr){
    	try {
    	    ScheduledApplication appSch = 
    	                        (ScheduledApplication) bc.getService(sr);
    		if (Activator.LOG_DEBUG) {
    			Activator.DEBUG(NLS.fmt("Checking schedule {0}", appSch != null ? 
                                      appSch.toString() : null), null);
    	    }
    		String topic = appSch.getTopic();
    		if (topic != null && topic.equals("org/osgi/application/timer")){
    			return true;
    		}
    		return false;
    	}
    	finally {
    	    bc.ungetService(sr);
    	}
    }
}
