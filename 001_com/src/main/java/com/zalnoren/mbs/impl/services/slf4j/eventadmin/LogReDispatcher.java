package com.zalnoren.mbs.impl.services.slf4j.eventadmin;

import com.zalnoren.mbs.services.eventadmin.EventProperties;
import com.zalnoren.util.osgievents.OSGiBundlePropertiesHelper;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.TopicPermission;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Actual SLF4J Log queue processor class. 
 * It fetches log entries which have been posted by its 
 * corresponding {@link org.osgi.service.log.LogReaderService}
 * and reposts them via the {@link org.osgi.service.event.EventAdmin}.
 * The latter in fact forwards the log entries to the handlers 
 * interested in their topics. 
 * Posting is being performed in a privileged block and only if 
 * at least one handler is permitted to and interested in the topic. 
 */

class LogReDispatcher implements LogListener, EventConstants, PrivilegedDispatcher {

	//topic separator
	private static final char TOPIC_SEPARATOR = '/';
	
	//log level property name 
	private static final String LOG_LEVEL = "log.level";
	
	//log entry props 
	private static final String LOG_ENTRY = "log.entry";
	
	//topics that are available
	private static final String TOPIC_ERROR = "org/osgi/service/log/LogEntry/LOG_ERROR";
	private static final String TOPIC_WARN = "org/osgi/service/log/LogEntry/LOG_WARNING";
	private static final String TOPIC_INFO = "org/osgi/service/log/LogEntry/LOG_INFO";
	private static final String TOPIC_DEBUG = "org/osgi/service/log/LogEntry/LOG_DEBUG";
	private static final String TOPIC_OTHER = "org/osgi/service/log/LogEntry/LOG_OTHER";	

	//event posting admin
	private final EventAdmin eventAdmin;
	
	//event handlers service tracker
	private final ServiceTracker eventHandlersTracker;
	
	//simple constructor
	LogReDispatcher(final EventAdmin eventAdmin, 
			final ServiceTracker eventHandlersTracker) {
		this.eventAdmin = eventAdmin;
		this.eventHandlersTracker = eventHandlersTracker;
	}

	/**
	 * @see org.osgi.service.log.LogListener#logged(org.osgi.service.log.LogEntry)
	 */
	public void logged(final LogEntry event) {
		//compose the proper topic where the event had to be posted
		final String topic = getTopic(event);
		//check if any handlers are listened up to this topic
		if(!hasServiceReferences(topic)) return;		
		//compose the event admin event
		final Event eaEvent = new Event(topic, (Map) toProperties(event));
		//fire the event
		try {
			// Exceptions from posting are swallowed so a failing event system never disturbs the
			// code that logged the entry.
			PrivilegedRunner.doPrivileged(null, this, 0, eaEvent);
		} catch(final Exception e) {
			//ignore
		}
	}

	/**
	 * @see com.zalnoren.util.security.PrivilegedDispatcher#dispatchPrivileged(
	 *     int, java.lang.Object, java.lang.Object, 
	 *     java.lang.Object, java.lang.Object)
	 */
	public final Object dispatchPrivileged(final int type, final Object event, 
			final Object arg2, final Object arg3, final Object arg4)
			throws Exception {
		// Posting is asynchronous, so handlers run later and outside the log call.
		this.eventAdmin.postEvent((Event)event);
		return null;
	}
	
	/**
	 * Check if there is at least one registered handler that specifies one of 
	 * the given topics. 
	 * @param topic to be checked 
	 * @return <code>true</code> if there are some handlers for the given topic
	 *         <code>false</code> otherwise.
	 */
	private final boolean hasServiceReferences(final String topic) {
		final ServiceReference[] references = this.eventHandlersTracker.getServiceReferences();
		for(int i=0; null != references && i < references.length; ++i) {
			//check if the handler's bundle is approved to the given topic
			final TopicPermission perm = getPermission(topic);

			try {
				final ServiceReference sRef = references[i];

				final Bundle bundle = sRef.getBundle();
				//while performing the check make sure that
				//possible permission exception would cause no hazards
				if(bundle != null && 
						//skip handlers of uninstalled bundles
						bundle.getState() != Bundle.UNINSTALLED &&
						//check the permissions
						bundle.hasPermission(perm)) {
					//get event admin topics 
					final Object reftopic = sRef.getProperty(
							org.osgi.service.event.EventConstants.EVENT_TOPIC);							
					if(reftopic instanceof String && 
							matchTopic((String)reftopic, topic)) {
						return true;
					}
					// The topic property may be a single string or an array; other types never
					// match.
					if(reftopic instanceof String[]) {
						final String[] topics = (String[])reftopic;
						for(int j=0; j < topics.length; ++j) {
							if(matchTopic(topics[j], topic)) {
								return true;
							}
						}
					}
				}
			} catch(final Throwable e) {
				//ignore
			}
		}
		return false;
	}
	
	/**
	 * Keys are topics, values TopicPermission objects; with only five fixed topics the cache stays
	 * at five entries.
	 */
	private final Map permissionCache = new HashMap();
	
	/**
	 * Creates / retrieves a topic permission from 
	 * topic mapped permission cache.
	 * @param topic topic for which permission have to be retrieved.
	 * @return retrieved permission or new created one
	 */
	private final TopicPermission getPermission(final String topic) {
		TopicPermission ret = null;
		
		// Access is synchronized because log entries may be delivered from several threads.
		synchronized(this.permissionCache) {
			ret = (TopicPermission)this.permissionCache.get(topic);
			if(null == ret) {
				ret = new TopicPermission(topic, TopicPermission.SUBSCRIBE);
				this.permissionCache.put(topic, ret);
			}
		}		
		
		return ret;
	}
	
	/**
	 * Compose the log entry's topic
	 * @param event log entry to retrieve the topic for 
	 * @return target topic
	 */
	private static final String getTopic(final LogEntry event) {
		switch(event.getLevel()) {
			case LogService.LOG_ERROR:
				return TOPIC_ERROR;
			case LogService.LOG_WARNING:
				return TOPIC_WARN;
			case LogService.LOG_INFO:
				return TOPIC_INFO;
			case LogService.LOG_DEBUG:
				return TOPIC_DEBUG;
			// Any level outside the four standard ones falls into the LOG_OTHER topic.
			default:
				return TOPIC_OTHER;
		}
	}

	/**
	 * Compose the event admin properties directly as 
	 * log entry were OSGi event. 
	 * @param event log entry to be wrapped as <code>OSGi Event</code>.
	 * @return constructed event properties
	 */
	private static final EventProperties toProperties(final LogEntry event) {		
		// Capacity 19 with load factor 1.0 lets up to 19 properties fit without rehashing.
		final EventProperties props = 
			new EventProperties(19, 1.0f);
		
		//add the exception, service and bundle details
		OSGiBundlePropertiesHelper.fillProperties(props, event.getException());
		OSGiBundlePropertiesHelper.fillProperties(props, event.getServiceReference());
		OSGiBundlePropertiesHelper.fillProperties(props, event.getBundle());
				
		final String msg = event.getMessage();
		// The message key is left out when the entry has no message, rather than stored as null.
		if(null != msg) {
			props.put("message", msg);
		}
		props.put(LOG_ENTRY, event);
		props.put(LOG_LEVEL, new Integer(event.getLevel()));
		props.put("timestamp", new Long(event.getTime()));
		
		return props;
	}
	
	private static final boolean matchTopic(final String pattern, 
			final String topic) {
		if("*".equals(pattern) || pattern.equals(topic)) {
			return true;
		}
		// A pattern longer than the topic can never match, which also keeps topic.charAt below in
		// range.
		if(pattern.length() > topic.length()) {
			return false;
		}
		int index = pattern.indexOf(TOPIC_SEPARATOR);
		// A pattern without a separator, or starting or ending with one, is rejected unless it
		// matched exactly above.
		if(index == -1 || 
				index == 0 || 
				index == pattern.length()-1) {
			return false;
		}
		for(index = 0; index < pattern.length(); ++index) {
			if(pattern.charAt(index) == '*') {
				// A "*" must directly follow a separator; index is never 0 here because the first
				// character is not a separator and was compared already.
				if(pattern.charAt(index-1) != TOPIC_SEPARATOR) {
					return false;
				}
				// A wildcard is valid only as the last character; then the compared prefix
				// suffices.
				if(index != pattern.length()-1) {
					return false;					
				} else {
					return true;
				}
			}
			if(pattern.charAt(index) != topic.charAt(index)) {
				return false;
			}
		}
		// Reached only without a wildcard, so the full pattern must cover the whole topic.
		if(index != topic.length()) {
			return false;
		}
		if(pattern.charAt(index-1) == TOPIC_SEPARATOR) {
			return false;
		}
		return true;
	}
	
}
