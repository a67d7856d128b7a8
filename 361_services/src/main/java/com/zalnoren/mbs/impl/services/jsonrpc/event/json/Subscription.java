package com.zalnoren.mbs.impl.services.jsonrpc.event.json;

import com.zalnoren.mbs.services.remote.event.util.RemoteEventsUtil;
import com.zalnoren.util.json.Introspector;
import com.zalnoren.util.json.Marshaller;
import com.zalnoren.util.json.SerializationException;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Registers itself as an EventHandler service for its topics and queues matching events until a
 * client polls for them.
 */
class Subscription implements EventHandler {
	
	private static final JSONArray EMPTY_ARRAY = new JSONArray();
	
	//registration property holding the security ID of the remote user
	private static final String SECURITY_ID_PROP = "mbs.events.securityID"; //$NON-NLS-1$
	
	//the id of the subscription
	private final String trackingId;
	
	//reference to the Log object
	private final Log log;
		
	/*
	 * All the events matched to this subscription are kept here.
	 * Events are kept until they are read.
	 */
	private final List entries = new LinkedList();
	
	//reference to the configuration object of the remote EventAdmin 
	private final Configuration config;

	/*
	 * The field contains the time when last event was polled. The field is used
	 * to check against timeout in order to clean forgotten subscriptions
	 */
	private long lastPollTime;
	
	//the filter on which this subscription works 
	private final String filter;

	//the topics to which this subscription is subscribed
	private final String[] topics;

	//the properties of this subscription
	private final Map props;
	
	//the security ID of the remote user
	private final String remoteUser;
	
	//ServiceRegistration for this subscription 
	private ServiceRegistration reg;
	
    private int eventSequence = 0;

	private static Introspector introspector = new Introspector(new Marshaller[0]);
	
	Subscription(String trackingId, Configuration config, Log log, String[] topics, String filter,
			Map props, String remoteUser){
		
		this.lastPollTime = System.currentTimeMillis();
		this.trackingId = trackingId;
		this.config = config;
		this.log = log;
		this.filter = filter;
		this.topics = topics;
		this.props = props;
		this.remoteUser = remoteUser;
	
		subscribe();
	}
	
	/*
	 * handles the correct registration for this subscription object as
	 * EventHandler service.
	 */	
	private final void subscribe(){
		
		if(log.getDebug()){
			log.debug(NLS.fmt(Messages.NEW_SESSION, this), null);
		}
				
		final Hashtable regProps = new Hashtable(5);
		if (props != null) {
			regProps.putAll(props);
			// A client-supplied security ID is removed so that only the value from the server
			// side, below, can be registered.
			regProps.remove(SECURITY_ID_PROP);
		}
		
		regProps.put(EventConstants.EVENT_TOPIC, this.topics);
		// The literal string "null" is treated as no filter.
		if(null != this.filter && this.filter.length() > 0 && !"null".equalsIgnoreCase(filter)){ //$NON-NLS-1$
			regProps.put(EventConstants.EVENT_FILTER, this.filter);
		}
		
		if(null != remoteUser){
        	regProps.put(SECURITY_ID_PROP, remoteUser);
        }
        
		reg = Activator.context.registerService(EventHandler.class.getName(), this, regProps);
	}
	
	/*
	 * Called on a poll request. The events added in the entries list are
	 * sent. By default the events are removed from the list, but there is
	 * boolean parameter to set different behaviour
	 */
	final JSONArray poll(boolean discardRead) throws SerializationException, IllegalAccessException, InvocationTargetException{
		
		this.lastPollTime = System.currentTimeMillis();

		// Checked without the lock; an event arriving right after this check is returned by the
		// next poll instead.
		if (this.entries.isEmpty()) {
			return EMPTY_ARRAY;
		}
		
		final JSONArray ret = new JSONArray();
		synchronized (this.entries) {
			for (Iterator i = entries.iterator(); i.hasNext();) {
				Event e = (Event) i.next();
				ret.put(toJSON(e));
				// When discardRead is false, the events stay queued and are returned again on the
				// next poll.
				if (discardRead) {
					i.remove();
				}
			}
		}
		if (this.log.getDebug()) {
			this.log.debug(NLS.fmt(Messages.POLL_MATCH, String.valueOf(ret.length()), this.trackingId), null);
		}
		return ret;
	}
	
	/*
	 * Called when the object should be closed. 
	 * On close the subscription is unregistered as EventHandler
	 * service and the event list is cleared.	
	 */
	final Boolean close(){
				
		if(log.getDebug()){
			log.debug(NLS.fmt(Messages.CLOSING_SUBSR, this), null);
		}

		if(reg != null){
			reg.unregister();
			reg = null;
		}

		boolean discardedEntries;
		
		synchronized(entries){
			discardedEntries = !entries.isEmpty();
			this.entries.clear();
		}

		return discardedEntries ? Boolean.TRUE : Boolean.FALSE;
    }
	
	/*
	 * Called when there is an event matched by the subscription
	 */
	public final void handleEvent(Event event) {
		
		synchronized(entries){
			entries.add(event);
			
			//check if there is a limit for the max events and if it is reached, discards the first event
			long limit =  config.getMaxEvents();
			// Because the check uses >=, at most limit-1 events are kept; with a limit of 3, the
			// third event drops the oldest one.
			if(limit > 0 && entries.size() >= limit){
				log.warning(NLS.fmt(Messages.ERROR_MAX_QUEUE_LENGTH, this), null);
				entries.remove(0);
			}
		}
		
		//check if there is timeout and if the current subscription is forgotten by the client
		final long timeout = config.getTimeout();
		// The timeout is checked only when an event arrives, so a forgotten subscription with no
		// incoming events stays registered.
		if (timeout > 0) {
			final long timeDiff = System.currentTimeMillis() - lastPollTime;
			if (timeDiff > timeout) {
				log.error(NLS.fmt(Messages.ERROR_TIMEOUT, this, trackingId), null);
				// Closes the registration but leaves the subscription in its SessionManager map,
				// so a later poll returns an empty array.
				close();
			}
		}
	}
	
	@Override
	public final String toString() {
		String[] topics = this.topics;
		Object topicList = null == topics ? null : Arrays.asList(topics);
		return "Subscription [trackingId=" + this.trackingId + ", topics=" + topicList + ", filter=" + filter + ", props=" + this.props + ", entries=" + this.entries.size() + "]";  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}
	
	private static final JSONObject toJSON(Event e) throws SerializationException, IllegalAccessException, InvocationTargetException {
		String[] names = e.getPropertyNames();
		// Properties whose values cannot be serialized to JSON are skipped rather than causing the
		// event to fail.
		if (names != null) {
			int length = names.length;
		    JSONObject props = new JSONObject();
		    for (int i = 0; i < length; i++) {
		        Object value = e.getProperty(names[i]);
		        if (RemoteEventsUtil.isJsonSerializable(value, new ArrayList())) {
		        	props.put(names[i], introspector.toJson(value));
		        }
		    }
		    return props;
		} else {
		    return null;
		}
	}
}
