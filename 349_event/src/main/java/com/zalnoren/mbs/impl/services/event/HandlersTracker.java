package com.zalnoren.mbs.impl.services.event;

import java.util.HashMap;
import java.util.Iterator;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Class <code>HandlersTracker</code> extends the functionality of the
 * <code>ServiceTracker</code> class by parsing handler dependent properties
 * such as "topic" list, "filter" expression, etc. It stores the registered
 * handlers grouped by topic in the following way:
 * <ul>
 * <li> The <code>HashMap<topic, List<handlers>> topics</code> contains the
 * handlers interested in the specific topic (when <code>topic</code> equals
 * <code>topic</code>).</li>
 * <li> The <code>HashMap<topic, List<handlers>> topicsW</code> contains the
 * handlers interested in topics ending with passed <code>topic</code> (when
 * <code>topic</code> ends with "/*"). In case when the <code>topic</code> is
 * equal "*", the handler is stored in the <code>all</code> list of this
 * tracker, so that it can be quickly obtained when needed.</li>
 * </ul>
 */
public final class HandlersTracker extends ServiceTracker {
	/**
	 * Stores the handlers that are interested in all topics (specified with
	 * wildcards '*'). These handlers are populated when
	 * <code>TrackingCustomizer.addingService</code> method is invoked.
	 */
	SimpleArrayList all = new SimpleArrayList(10);

	/**
	 * A map holding the handlers that are interested in a specific topic (e.g.
	 * topic1 specified as "topic1").
	 */
	HashMap topics = new HashMap(11);

	/**
	 * A map holding the handlers that are interested in a specific group of
	 * topics (e.g. topics such as "<prefix>/*" where <prefix> is the value
	 * passed as key value to this map).
	 */
	HashMap topicsW = new HashMap(11);
	/**
	 * Owner of the shared, priority and group queues whose handler counts this tracker keeps.
	 */
	EventAdminImpl eadmin;

	/**
	 * Creates new <code>HandlersTracker</code> object given a specified bundle
	 * context.
	 * 
	 * @param bc
	 *            the bundle context used for accessing the service registry
	 */
	public HandlersTracker(BundleContext bc, EventAdminImpl eadmin) {
		// No customizer is passed, so the overridden methods below are called for every
		// EventHandler service.
		super(bc, EventHandler.class.getName(), null);
		this.eadmin = eadmin;
	}

	/*
	 * The functions below are implemented as a part of TrackingCustomizer interface methods so that
	 * HandlersTracker is notified upon any changes (registration, modification, unregistration) done
	 * with HandlerWrapper. So, all the lists with events (e.g. global, topics, etc) are populated here
	 * and should be kept actual (new HandlerWrapper, removing HandlerWrapper, updating topics, etc).
	 */

	public Object addingService(ServiceReference handlerRef) {
		// Init and track run under this lock so readers of the lists under the same lock never see
		// a half-added wrapper. The wrapper is returned even when init fails, so later property
		// changes still reach modifiedService.
		HandlerWrapper wrapper = new HandlerWrapper(handlerRef, context);
		synchronized (this) {
			if (wrapper.init(eadmin)) {
				track(wrapper);
			}
		}
		return wrapper;
	}

	public void modifiedService(ServiceReference handlerRef, Object service) {
		HandlerWrapper wrapper = (HandlerWrapper) service;
		boolean unget = false; // perform ungetService outside synchronized block
		synchronized (this) {
			// The framework keeps passing the object returned by addingService; modified leads to
			// the newest copy.
			if (wrapper.modified != null) {
				wrapper = wrapper.modified;
			}
			if (wrapper.tracked) {
				// Modification removes the wrapper from every list and does not change the hanged
				// count, since the service object stays the same.
				untrack(wrapper, true);// wrapper modified
			}
			wrapper = new HandlerWrapper(wrapper);
			if (wrapper.init(eadmin)) {
				track(wrapper);
			} else if (wrapper.handler != null) {// make inactive, ungetService
				wrapper.handler = null;
				unget = true;
			}
		}
		// ungetService is called outside the lock so framework callbacks do not run while the
		// tracker is locked.
		if (unget) {
			context.ungetService(handlerRef);
		}
	}

	public void removedService(ServiceReference handlerRef, Object w) {
		HandlerWrapper wrapper = (HandlerWrapper) w;
		boolean unget = false; // perform ungetService outside synchronized block
		synchronized (this) {
			if (wrapper.modified != null) {
				wrapper = wrapper.modified;
			}
			if (wrapper.tracked) {
				untrack(wrapper, false);// wrapper removed
			}
			// Clearing these under the lock makes getHandler and deliverEvent on other threads
			// stop using this wrapper.
			unget = wrapper.handler != null;// ungetService if it was loaded
			wrapper.filter = null;// to stop any further processing
			wrapper.handler = null;
			wrapper.active = false;
		}
		if (unget) {
			context.ungetService(handlerRef);
		}
	}


	/**
	 * Adds a new wrapper object that represent a service, registered as an
	 * outer listener (an event handler) to some of the structures in this
	 * tracker. The put operation is performed over the <code>all</code>,
	 * <code>topics</code> and <code>topicsW</code> structures, depending on the
	 * content of the <code>topicList</code> field of the wrapper object (only
	 * for events with topics).
	 * 
	 * @param wrapper
	 *            the wrapper object that represents a single handler
	 */
	void track(HandlerWrapper wrapper) {
		wrapper.tracked = true;
		if (wrapper.all) {
			all.add(wrapper);
		} else {
			// Topics are tracked only when the wrapper does not listen to "*".
			for (int i = 0; i < wrapper.topics.size; i++) {
				track(wrapper, (String) wrapper.topics.data[i], topics);
			}
			for (int i = 0; i < wrapper.topicsW.size; i++) {
				track(wrapper, (String) wrapper.topicsW.data[i], topicsW);
			}
		}
	}

	/**
	 * Puts the given handler in the list returned by supplied hash map component
	 * passed as reference <code>topics</code> parameter and indexed by
	 * <code>topic</code> parameter
	 * 
	 * @param wrapper
	 *            the handler itself
	 * @param topic
	 *            the topic corresponding to which the passed handler should be
	 *            stored
	 * @param topics
	 *            a hash map whose values are lists with handlers
	 */
	void track(HandlerWrapper wrapper, String topic, HashMap topics) {
		SimpleArrayList topicsList = null;
		topicsList = (SimpleArrayList) topics.get(topic);
		if (topicsList == null) {
			topicsList = new SimpleArrayList(5);
			topics.put(topic, topicsList);
		}
		topicsList.add(wrapper);
	}

	/**
	 * Removes the given wrapping handler from the hash maps it has been added
	 * to. The given handler object is expected to have a specified topic list,
	 * so that it can be removed from the <code>topics</code> hash map. In case
	 * that the handler was registered for all topics, the <code>all</code> list
	 * is looped through in order to find the handler in it.
	 * 
	 * @param wrapper
	 *            the handler being removed
	 * @param modified
	 *            flag indicating whether the tracker is untracked because of
	 *            removal or modification
	 */
	void untrack(HandlerWrapper wrapper, boolean modified) {
		// On modification every list is searched; on removal only the wrapper's own topics are
		// used, and the hanged count is lowered.
		wrapper.tracked = false;
		if (modified) {
			all.remove(wrapper);
			Iterator hs = topics.values().iterator();
			while (hs.hasNext()) {
				((SimpleArrayList) hs.next()).remove(wrapper);
			}
			hs = topicsW.values().iterator();
			while (hs.hasNext()) {
				((SimpleArrayList) hs.next()).remove(wrapper);
			}
		} else { // remove
			if (wrapper.all) {
				all.remove(wrapper);
			} else {
				if (wrapper.topics != null) {
					for (int i = 0; i < wrapper.topics.size; i++) {
						untrack(wrapper, (String) wrapper.topics.data[i], topics);
					}
				}
				if (wrapper.topicsW != null) {
					for (int i = 0; i < wrapper.topicsW.size; i++) {
						untrack(wrapper, (String) wrapper.topicsW.data[i], topicsW);
					}
				}
			}
			Object eventHandler = wrapper.handler;
			if (eventHandler != null) {
				HandlerWrapper.removeHanged(eventHandler);
			}
		}
		// queue handlersCount section
		synchronized(EventAdminImpl.tracker) {
			// Priority 0 is set only for handlers counted on the shared queue in init.
			if(wrapper.priority == 0) {
				eadmin.queue.handlersCount--;
			} else {
				ASynchQueue prio_queue = (ASynchQueue)eadmin.prio_queues.get(wrapper.priority);
				if(prio_queue != null) {
					prio_queue.handlersCount--;
					// When the last handler leaves, the queue is dropped and its thread is woken
					// with run set to false so it can end.
					if(prio_queue.handlersCount == 0) {
						eadmin.prio_queues.remove(wrapper.priority);
						if(prio_queue.active) {// stop the queue thread
							synchronized(prio_queue) {
								prio_queue.run = false;
								prio_queue.notifyAll();
							}
						}
					}	
				}
			}
			if(wrapper.group != null) {// proccessed previously
				ASynchQueue group_queue = (ASynchQueue)eadmin.group_queues.get(wrapper.group);
				if(group_queue != null) {
					group_queue.handlersCount--;
					if(group_queue.handlersCount == 0) {
						eadmin.group_queues.remove(wrapper.group);
						if(group_queue.active) {// stop the queue thread
							synchronized(group_queue) {
								group_queue.run = false;
								group_queue.notifyAll();
							}
						}
					}
				}
			}
		}
	}//untrack

	/**
	 * Removes the given handler from the list returned by supplied hash map
	 * component passed as reference <code>topics</code> parameter and indexed
	 * by <code>topic</code> parameter
	 * 
	 * @param wrapper
	 *            the handler itself
	 * @param topic
	 *            the topic corresponding to which the passed handler should be
	 *            removed
	 * @param topics
	 *            a hash map whose values are lists with handlers
	 */
	void untrack(HandlerWrapper wrapper, String topic, HashMap topics) {
		SimpleArrayList topicsList = null;
		topicsList = (SimpleArrayList) topics.get(topic);
		// A list with one entry is removed whole, taking that entry with it; the topic must
		// already be present or get() returns null.
		if (topicsList.size == 1) {
			topics.remove(topic);
		} else {
			topicsList.remove(wrapper);
		}
	}

}
