/*
 * Buffers events delivered by OSGi EventAdmin for one subscription so a caller can drain them
 * later, blocking until some arrive or a timeout passes. activate registers this object as an
 * EventHandler once per SubscriptionParameters entry, and deactivate unregisters them all and
 * empties the buffer. Each handled event is converted by the subclass's createSerializableEvent,
 * stamped with an increasing sequence number, and appended to a list capped by eventsMaxCount,
 * oldest dropped first. Buffer state is guarded by one monitor that other handlers may share.
 * Registration and conversion go through SecurityUtil.doPrivileged with the codes that
 * dispatchPrivileged switches on.
 */
package com.zalnoren.mbs.services.eventadmin.remote;

import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.SecurityUtil;
import com.zalnoren.util.time.Time;

import java.util.Arrays;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.osgi.annotation.versioning.ConsumerType;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

@ConsumerType
public abstract class AbstractSubscriptionHandler<E>
    implements EventHandler, PrivilegedDispatcher {
        /**
         * Service property of the registered event handlers carrying the handler priority.
         * It is set only when the configured priority is greater than zero.
         */
        protected static final String EVENT_HANDLER_PRIORITY_PROPERTY = "mbs.events.handlerPriority";
        /**
         * Service property of the registered event handlers holding the id of the subscription.
         */
        protected final static String EVENT_SUBSCRIPTION_ID_PROPERTY = "subscription.id";
        protected final BundleContext context;
        protected final RemoteEventsConfiguration reConfiguration;
        protected final String id;
        protected final Collection<SubscriptionParameters> parameters; 

        /**
         * One registration per SubscriptionParameters entry, filled by activate0 and emptied by
         * deactivate.
         */
        protected final List<ServiceRegistration<EventHandler>> eventHandlerRegs;
        protected final long creationTime;
        protected final String securityID;
        /**
         * Monitor guarding events, active and sequenceNumber; readers blocked in getEvents wait on
         * it and are woken by eventAdded and deactivate.
         */
        protected final Object lock;

        private List<E> events;

        /**
         * Advanced under lock for every conversion attempt, so a failed conversion still consumes
         * a number.
         */
        private int sequenceNumber = 0;

        /**
         * False until activate and after deactivate; while false, addEvent drops events and
         * getEvents stops waiting.
         */
        private boolean active;
        private final SecurityUtil security = new SecurityUtil(false);

        private static final int ACTIVATE = 0;
        private static final int CREATE_EVENT = 1;
        
        /**
         * Stays -1 until the first event has been stored.
         */
        private long lastEventTime = -1;
        
        /**
         * Volatile because isEventLimitExceeded reads it without taking the lock.
         */
        private volatile boolean isEventLimitExceeded = false;

        /**
         * Uses a private monitor owned by this handler alone.
         */
        protected AbstractSubscriptionHandler(BundleContext context, String id, 
                Collection<SubscriptionParameters> parameters, 
                RemoteEventsConfiguration reConfiguration, String securityID) {
            this.context = context;
            this.reConfiguration = reConfiguration;
            this.id = id;
            this.eventHandlerRegs = new LinkedList<ServiceRegistration<EventHandler>>();
            this.events = new LinkedList<E>();
            this.creationTime = Time.getTick(); 
            this.securityID = securityID;
            this.parameters = parameters;

            lock = new Object();
        }

        /**
         * Lets several handlers share one monitor; a null lock is rejected up front.
         */
        protected AbstractSubscriptionHandler(BundleContext context, String id,
                Collection<SubscriptionParameters> parameters, 
                RemoteEventsConfiguration reConfiguration, String securityID, Object lock) {
            this.context = context;
            this.reConfiguration = reConfiguration;
            this.id = id;
            this.eventHandlerRegs = new LinkedList<ServiceRegistration<EventHandler>>();
            this.events = new LinkedList<E>();
            this.creationTime = com.zalnoren.util.time.Time.getTick(); 
            this.securityID = securityID; // could be null
            this.parameters = parameters;
            if (lock == null)
            	throw new NullPointerException();
            this.lock = lock;
        }
        
        /**
         * active is set before registering, so events delivered while the registrations are being
         * made are already buffered.
         */
        protected void activate() {
        	active = true;
            try {
                security.doPrivileged(this, 0, null);
            } catch (Exception e) {
                //just skip exception since no failures can be expected
            }
        }
        
        private void activate0() {
            for (SubscriptionParameters subscriptionParameter : parameters) {
                String filter = subscriptionParameter.getFilter();
                Collection<String> topics = subscriptionParameter.getTopics();
                eventHandlerRegs.add(context.registerService(EventHandler.class, this, 
                        createHandlerRegproperties(topics, filter)));
            }
        }
        
        /**
         * Example: id "s1", topics ["a/b"], no filter, null securityID and priority 0 give only
         * subscription.id and event.topics.
         */
        protected Dictionary<String, Object> createHandlerRegproperties(Collection<String> topics, String filter) {
            Dictionary<String, Object> regProperties = new Hashtable<String, Object>(5);
            regProperties.put(EVENT_SUBSCRIPTION_ID_PROPERTY, id);
            if(topics!=null) {
                regProperties.put(EventConstants.EVENT_TOPIC, topics.toArray(new String[topics.size()]));
            }
            if (filter!=null) {
                regProperties.put(EventConstants.EVENT_FILTER, filter);
            }
            if (securityID != null) {
                regProperties.put("mbs.events.securityID", securityID);
            }
            // Priority is published only when positive; otherwise the property is left out
            // entirely.
            if (reConfiguration.handlerPriority() > 0) {
            	regProperties.put(EVENT_HANDLER_PRIORITY_PROPERTY, new Integer(reConfiguration.handlerPriority()));
            }
            
            return regProperties;
        }

        /**
         * Unregisters outside the lock, then clears state and notifies so blocked getEvents
         * callers wake, see active false and return.
         */
        protected void deactivate() {
            for (ServiceRegistration<EventHandler> sreg: eventHandlerRegs) {
                sreg.unregister();
            }
            
            synchronized(lock) {
                active = false;
                events.clear();
                eventHandlerRegs.clear();
                lock.notifyAll();
            }
        }

        public void handleEvent(Event event) {
            if (addEvent(event)) {
                eventAdded();
            }
        }

        protected abstract E createSerializableEvent(Event event, int sequence);
        
        /**
         * Returns true only when a converted event was actually stored.
         */
        protected boolean addEvent(Event event) {
            synchronized(lock) {
                if (active) {
                    // drop the oldest event when the limit is reached
                    if (events.size() == reConfiguration.eventsMaxCount()) {
                        isEventLimitExceeded = true;
                        events.remove(0);
                    }
                    
                    E se = null;
                    try {
                        // Post-increment means the first event gets sequence 0.
                        se = (E) security.doPrivileged(this, CREATE_EVENT, event, new Integer(sequenceNumber++));
                    } catch (Exception e) {
                        // just skip exception since no failures can be expected
                    }
                    if (se != null) {
                        events.add(se);
                    }
                    else {
                        return false;
                    }
                }
                else {
                    return false;
                }
            }
            
            return true;
        }
        
        /**
         * True when an event was dropped because of the limit since the last getEvents call reset
         * it.
         */
        public boolean isEventLimitExceeded() {
            return isEventLimitExceeded;
        }
        
        /**
         * Wakes readers blocked in getEvents once an event is buffered.
         */
        protected void eventAdded() {
            lastEventTime = com.zalnoren.util.time.Time.getTick();
            synchronized(lock) {
                lock.notifyAll();
            }
        }
        
        public Collection<E> getEvents(long timeout) {
            return getEvents(timeout, new LinkedList<E>());
        }

        /**
         * Drains everything buffered into the supplied list and returns that list, resetting the
         * limit-exceeded flag first.
         */
        public Collection<E> getEvents(long timeout, List<E> events) {
            synchronized(lock) {
                isEventLimitExceeded = false;
                
                // Rechecks after each wake-up, so spurious or unrelated notifications just resume
                // waiting with the remaining time.
                while (active && timeout > 0 && this.events.isEmpty()) {
                    long t1 = com.zalnoren.util.time.Time.getTick();
                    try {
                        lock.wait(timeout);
                    } catch (InterruptedException ie) { }
                    // Example: timeout 1000 and a wake-up after 300 ticks leave 700 for the next
                    // wait; interrupts are ignored.
                    timeout -= com.zalnoren.util.time.Time.getTick() - t1;
                }
                
                // Clearing after copying ensures each buffered event is handed out at most once.
                events.addAll(this.events);
                this.events.clear();
            }
            return events;
        }

        public String getId() {
            return id;
        }

        public long getCreationTime() {
            return creationTime;
        }
        
        final long getLastEventTime() {
            return lastEventTime;
        }

        /**
         * Trims oldest events to a lowered limit; e.g. 5 buffered and a new max of 2 removes
         * three. A negative limit skips trimming.
         */
        protected void eventsMaxCountUpdated() {
            synchronized(lock) {
                if (active && reConfiguration.eventsMaxCount() >= 0) {
                    while (events.size() > reConfiguration.eventsMaxCount()) {
                        events.remove(0);
                    }
                }
            }
        }
        
        /**
         * Copies the registrations under lock, then updates properties outside it, so
         * service-registry callbacks run without the monitor held.
         */
        protected void handlerPriorityUpdated() {
        	LinkedList<ServiceRegistration<EventHandler>> eventHandlerRegs = null;
        	
        	synchronized(lock) {
        		eventHandlerRegs = new LinkedList<ServiceRegistration<EventHandler>>(this.eventHandlerRegs);
        	}     		
        	
        	for(final ServiceRegistration<EventHandler> ehReg : eventHandlerRegs) {
        		final ServiceReference<EventHandler> ehRef = ehReg.getReference();
        		// Topics and filter are read back from each registration under the EventConstants
        		// key strings, so rebuilt properties keep the original subscription.
        		String[] topicArray = (String[])ehRef.getProperty("event.topics");
        		Collection<String> topics = topicArray == null ? null : Arrays.asList(topicArray);
        		String filter = (String)ehRef.getProperty("event.filter");
                ehReg.setProperties(createHandlerRegproperties(topics, filter));
        	}
        }

        /**
         * ACTIVATE performs the registrations and returns null; CREATE_EVENT returns the converted
         * event; any other type returns null.
         */
        public Object dispatchPrivileged(int type, Object par0, Object par1,
                Object par2, Object par3) throws Exception {
            switch (type) {
                case ACTIVATE: {
                    activate0();
                    break;
                }
                case CREATE_EVENT: {
                    return createSerializableEvent((Event)par0, ((Integer)par1).intValue());
                }
            }
            return null;
        }
}
