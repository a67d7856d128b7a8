package com.zalnoren.mbs.impl.services.event;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * <p>
 * This class is a wrapper for the NLS (National Language Specific) functionality
 * for reading the appropriate default or selected locale's message strings.
 */
public final class Messages extends NLS {
	/**
	 * Base name NLS uses to look up the localized property file for these messages.
	 */
	public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.event.messages"; //$NON-NLS-1$

	/**
	 * The name suffix of the localization properties file (if needed).
	 */
	public static final String LOCALE = ""; // use default locale

	/**
	 * Warning message - in case of error delivering event to particular handler {0}.
	 */
	public static final String HANDLER_ERR =
		"[Event Admin] Error delivering event to {0} "; //$NON-NLS-1$

	/**
	 * Warning message - in case of error in custom <code>EventPrivate.prepare</code> method implementation.
	 */
	public static final String PREP_WARN = "[Event Admin] Error in EventProperties.prepare()"; //$NON-NLS-1$

	/**
	 * Debug message - in case of removing from blacklist previously hanged handler object
	 */
	public static final String SE_REDISPATCHED = "[Event Admin] ServiceEvent re-dispatched: {0}"; //$NON-NLS-1$

	/**
	 * Debug message - in case of hanged handler on BundleEvent delivery
	 */
	public static final String BE_REDISPATCHED = "[Event Admin] BundleEvent re-dispatched: {0}"; //$NON-NLS-1$

	/**
	 * Debug message - in case of hanged handler on FrameworkEvent delivery
	 */
	public static final String FE_REDISPATCHED = "[Event Admin] FrameworkEvent re-dispatched: {0}"; //$NON-NLS-1$

	/**
	 * Debug message - in case of bad ASynch handler (handler, topics, bundle, time)
	 */
	public static final String BL_ASYNCH = "[Event Admin] Blacklisting Hanged ASynch EventHandler: {0} with topics {1} loaded by {2} took {3}"; //$NON-NLS-1$
	
	/**
	 * Debug message - in case of bad Synch handler (hanged, handler name, bundle)
	 */
	public static final String BL_SYNCH = "[Event Admin] Blacklisting Hanged Synch EventHandler: {0}"; //$NON-NLS-1$
	
	/**
	 * Debug message - in case of bad ASynch handler (hanged, handler name, topics, bundle)
	 */
	public static final String HANGED_ASYNCH = "[Event Admin] Hanged ASynch EventHandler: {0} with topics {1} loaded by {2} took {3}"; //$NON-NLS-1$
	
	/**
	 * Debug message - in case of bad ASynch handler will not get the current event
	 */
	public static final String SKIPPED_EVENT = "[Event Admin] Event {0} will not be delivered to hanged listener {1}"; //$NON-NLS-1$
	
	/**
	 * Debug message - in case of bad Synch handler (hanged, handler name, bundle)
	 */
	public static final String HANGED_SYNCH = "[Event Admin] Hanged Synch EventHandler: {0} loaded by {1}"; //$NON-NLS-1$
	
	/**
	 * Debug message - in case of error switching to resource context
	 */
	public static final String RESMAN_ERR = "[Event Admin] Error switching to resource context: {0}"; //$NON-NLS-1$
	
	/*
	 * Debug message - in case a handler lacks the permission required by a security event.
	 */
	public static final String NOPERMS_SE = "[Event Admin] Handler {0} does not permission for event {1}"; //$NON-NLS-1$
	
	/*
	 * Debug message - in case of an event handler with inappropriate security ID.
	 */
	public static final String NOPERMS_SE_ID = "[Event Admin] Handler {0} with security ID {1} does not permission for event {2}"; //$NON-NLS-1$

	/*
	 * Debug message - in case a handler lacks the subscribe permission for a topic.
	 */
	public static final String NOPERMS_SUBSCRIBE = "[Event Admin] Handler {0} does not have subscribe permission for topic {1}"; //$NON-NLS-1$

	/*
	 * Warning message - in case of unknwon event for sending in a service event.
	 */
	public static final String UNKNOWN_EVENT_TYPE = "[Event Admin] Unknown event type: {0} from event {1}"; //$NON-NLS-1$

	/*
	 * Warning message - in case of error parsing event topic.
	 */
	public static final String TOPIC_ERR = 
			"[Event Admin] Error processing topic {0} for handler {1}"; //$NON-NLS-1$
	
	/*
	 * Warning message - in case of a duplicated or missing topic in the topic list.
	 */
	public static final String TOPIC_DUPLICATED = 
			"[Event Admin] Duplicated topic {0} in the list with topics for handler {1}"; //$NON-NLS-1$
	
	/*
	 * Warning message - in case of error parsing topic list filter.
	 */
	public static final String FILTER_ERR =
			"[Event Admin] Error processing filter {0} for handler {1}"; //$NON-NLS-1$

	/**
	 * Info message - a new Priority Handler registered
	 */
	public static final String PRIORITY_HANDLER = "[Event Admin] Priority Handler registered: {0} with priority {1}"; //$NON-NLS-1$

	/**
	 * Info message - a new Non-Priority Handler registered
	 */
	public static final String NOPRIORITY_HANDLER = "[Event Admin] Non-Priority Handler registered: {0} "; //$NON-NLS-1$
	
	/**
	 * The name of the Synch Handlers dispatcher thread
	 */
	public static final String EVENTTH_NAME_SYNCH = "EventAdmin Synch Dispatcher"; //$NON-NLS-1$
	
	/**
	 * The name of the Asynch Handlers dispatcher thread
	 */
	public static final String EVENTTH_NAME = "EventAdmin Asynch Dispatcher"; //$NON-NLS-1$
	
	/**
	 * The name of the Asynch Priority Handlers dispatcher thread
	 */
	public static final String EVENTTH_NAME_PR = "EventAdmin Asynch Priority Dispatcher {0}"; //$NON-NLS-1$
	/**
	 * The name of the Asynch Group Handlers dispatcher thread
	 */
	public static final String EVENTTH_NAME_GR = "EventAdmin Asynch Group Dispatcher {0}"; //$NON-NLS-1$
	
	/**
	 * Warning message - in case of using more than one EventHandlerGroupHook (ignore this EventHandlerGroupHook)
	 */
	public static final String ALREADY_REGISTERED_GROUPPRIORITYHANDLER = "[Event Admin] Ignoring the EventHandlerGroupHook {0}, since the EventHandlerGroupHook {1} was registered first "; //$NON-NLS-1$	
	
	/**
	 * Warning message - in case of unregistering the only one EventHandlerGroupHook
	 */
	public static final String UNREGISTERING_GROUPPRIORITYHANDLER = "[Event Admin] Unregistering the EventHandlerGroupHook {0}. No EventHandler grouping until a new EventHandlerGroupHook is registered."; //$NON-NLS-1$	
	
	
	/**
	 * Warning message - if no TimerService accesssible
	 */
	public static final String NO_TIMER_SERVICE = "No timer service available! AsynchQueue may not function properly."; //$NON-NLS-1$
	

	/**
	 * Only static constants are used, so no instance is created.
	 */
	private Messages() {
		// nothing
	}
}
