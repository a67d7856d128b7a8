/*
 * Implements OSGi event delivery: sendEvent delivers through dispatchEvent on the caller's path,
 * and postEvent hands the event to background queues. dispatchEvent collects matching handler
 * lists from the shared HandlersTracker: catch-all handlers, exact topic matches and wildcard
 * matches on each parent prefix. It stores them as (list, array) pairs and raises each list's
 * shared count, which deliverEvent lowers after walking the array. Posted events are appended to
 * every priority, group and default queue that has handlers, and a queue's worker is started
 * lazily. stop() unregisters the listeners, closes the trackers and signals active queues to end.
 */
package com.zalnoren.mbs.impl.services.event;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.Timer;

import java.security.AccessController;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.osgi.service.event.TopicPermission;
import org.osgi.util.tracker.ServiceTracker;

public final class EventAdminImpl implements EventAdmin {
	/**
	 * Static so the static delivery methods can reach it; dispatchEvent copies it to a local and
	 * returns early when it is null, and its monitor guards the handler lists and the queue maps.
	 */
	static HandlersTracker tracker;
	
	static ServiceTracker thPoolTracker;
	ASynchQueue queue;
	/**
	 * Queues keyed by int; stop and dispatchEvent scan the raw values array and skip null slots.
	 */
	HashIntObjNS prio_queues;
	/**
	 * Queues per group, with ASynchQueue values, fed alongside the priority queues.
	 */
	HashMap group_queues;
	
	/**
	 * Opened only when the watchdog is enabled; otherwise stays null.
	 */
	ServiceTracker timerTracker;
	
	/**
	 * Created only when a security manager is present, and each use sits behind the same check.
	 */
	PA pa = null;
	AllFrameworkListenersImpl osgiListener = null;
	
	private static final String HANGED_HANDLER_TOPIC = "Hanged_EventHandler_detected"; //$NON-NLS-1$
	private static final String HANDLER_PROPERTY = "handler"; //$NON-NLS-1$
	private static final String EVENT_PROPERTY = "event"; //$NON-NLS-1$
	/**
	 * Prefixes shortest first, so entry i is the topic cut after segment i.
	 */
	private static final String[] SERV_TOPICS = {"org", "org/osgi", "org/osgi/service", "org/osgi/service/log"}; //$NON-NLS-1$ //$NON-NLS-2$, //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
	/**
	 * Prefixes cut after the third and fourth segments under org/osgi; the first two come from
	 * SERV_TOPICS.
	 */
	private static final String[] FW_TOPICS = {"org/osgi/framework", "org/osgi/framework/ServiceEvent"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	private static final String[] MBS_TOPICS = {"com", "com/zalnoren", "com/zalnoren/mbs", "com/zalnoren/mbs/services"}; //$NON-NLS-1$ //$NON-NLS-2$   //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$  //$NON-NLS-7$
	/**
	 * One row each for the last entry of SERV_TOPICS, FW_TOPICS and MBS_TOPICS. Together with
	 * LENS, these let a topic be compared segment by segment without splitting it. For
	 * "org/osgi/service/log", offsets {0,4,9,17} with lengths {3,4,7,3} mark org, osgi, service
	 * and log, and 21 is where a following segment would start.
	 */
	private static final int[][] OFFS = {{0, 4, 9, 17, 21}, {0, 4, 9, 19, 32}, {0, 4, 12, 16, 25}};
	private static final int[][] LENS = {{3, 4, 7, 3}, {3, 4, 9, 12}, {3, 7, 3, 8}};
	
	EventAdminImpl() {
		queue = new ASynchQueue(this, 0);
		prio_queues = new HashIntObjNS(5);
		group_queues = new HashMap(5);
		thPoolTracker = new ServiceTracker(Activator.context, ThreadPoolManager.class.getName(), null);
		thPoolTracker.open();
		tracker = new HandlersTracker(Activator.context, this);
		tracker.open();
		if (Activator.useWatchdog) {
			timerTracker = new ServiceTracker(Activator.context, Timer.class.getName(), null);
			timerTracker.open();
		}
		if (Activator.sm != null)
			pa = new PA(this);
		osgiListener = new AllFrameworkListenersImpl(this, Activator.log);
		Activator.context.addBundleListener(osgiListener);
		Activator.context.addServiceListener(osgiListener);
		Activator.context.addFrameworkListener(osgiListener);
	}
	
	public void postEvent(Event event) {
		dispatchEvent(event, event.getTopic(), false, true, true, null);
	}
	
	public void sendEvent(Event event) {
		dispatchEvent(event, event.getTopic(), true, true, true, null);
	}
	
	void stop() {
		Activator.context.removeBundleListener(osgiListener);
		Activator.context.removeServiceListener(osgiListener);
		Activator.context.removeFrameworkListener(osgiListener);
		tracker.close();
		thPoolTracker.close();
		
		//stop delivering thread
		synchronized (queue) {
			if (queue.active) {
				queue.run = false;
				queue.notifyAll();
			}
		}
		//stop priority queues
		synchronized (tracker) {
			ASynchQueue prio_queue = null;
			prioQueues: for (int i = 0; i < prio_queues.values.length; i++) {
				prio_queue = (ASynchQueue) prio_queues.values[i];
				if (prio_queue == null || !prio_queue.active)
					continue prioQueues;
				synchronized (prio_queue) {
			    	prio_queue.run = false;
					prio_queue.notifyAll();
				}
			}
		    Collection collection = group_queues.values();
		    Iterator iterator = collection.iterator();
		    do {
				ASynchQueue group_queue = null;
				groupQueues: for (; iterator.hasNext();) {
					group_queue = (ASynchQueue) iterator.next();
					if (group_queue == null || !group_queue.active)
						continue groupQueues;
					synchronized (group_queue) {
				    	group_queue.run = false;
						group_queue.notifyAll();
					}
			    }
		    } while (false);
	    }
	}
	
	/**
	 * synch chooses direct or queued delivery. security enables the PUBLISH check and privileged
	 * execution. resman switches to the Event Admin bundle's resource context for the call.
	 * osgiEvent is used to build the Event lazily when event is null, so no Event is created when
	 * nothing matches.
	 */
	void dispatchEvent(Event event, String topic, boolean synch, boolean security, boolean resman, Object osgiEvent) {
		String ctx = null;
		// If the switch fails, the event is dropped after logging, and nothing needs restoring.
		if (resman && Activator.resman != null) {
			try {
				ctx = Activator.resman.switchToBundleContext(Activator.eventAdminBundle);
			}
			catch (Exception exc) {
				Log log = Activator.log;
				if (log != null)
					log.error(NLS.fmt("[Event Admin] Error switching to resource context: {0}", Activator.eventAdminBundle), exc); //$NON-NLS-1$
				return;
			}
		}
		try {
			HandlersTracker tracker = EventAdminImpl.tracker;
			if (tracker == null)
				return;
			// Runs before handler lookup, so a caller lacking PUBLISH gets the SecurityException
			// even for a topic with no handlers.
			if (security && Activator.sm != null) {
				TopicPermission topicPermission = Activator.createTopicPermission(topic, TopicPermission.PUBLISH);
				if (topicPermission != null)
					Activator.sm.checkPermission(topicPermission);
			}
			// Holds pairs: a tracker list, then the data array it had at lookup time, captured
			// under the tracker lock.
			SimpleArrayList handlers = new SimpleArrayList(5);
			boolean empty = true;
			synchronized (tracker) {
				if (tracker.all.size > 0) {
					empty = false;
					handlers.add(tracker.all);
					handlers.add(tracker.all.data);
					++tracker.all.shared;
				}
				// empty stays true only if the catch-all list and every lookup found nothing.
				empty &= getHandlers(topic, tracker.topics, handlers);
				// Wildcard subscriptions are keyed by parent prefix. The code below counts how
				// many leading segments match a known prefix, so those lookups can reuse the
				// constant strings instead of allocating substrings.
				if (tracker.topicsW.size() > 0) {
					int level = 0, len =  topic.length(), ch = 0;
					// Counts leading segments equal to org, osgi, service and log; each must be
					// followed by the topic's end or '/'. "org/osgi/framework/BundleEvent/STARTED"
					// stops at level 2.
					while ((level < 4) && topic.regionMatches(OFFS[0][level], SERV_TOPICS[3], OFFS[0][level], LENS[0][level])
							&& (len == (OFFS[0][level] + LENS[0][level]) || topic.charAt(OFFS[0][level] + LENS[0][level]) == '/')) {
						++level;
					}
					
					// Exactly org/osgi matched, so it tries framework and ServiceEvent next and
					// sets ch=1 if framework matched. For the example, level becomes 3 and ch
					// becomes 1.
					if (level == 2) {
						int lv = level;
						while ((level < 4) && topic.regionMatches(OFFS[1][level], FW_TOPICS[1], OFFS[1][level], LENS[1][level])
							&& (len == (OFFS[1][level] + LENS[1][level]) || topic.charAt(OFFS[1][level] + LENS[1][level]) == '/')) {
							++level;
						}
						if (level > lv)
							ch = 1;
					} else if (level == 0) {
						// No org match, so it tries the com chain and sets ch=2 on any match.
						int lv = level;
						while ((level < 4) && topic.regionMatches(OFFS[2][level], MBS_TOPICS[3], OFFS[2][level], LENS[2][level])
								&& (len == (OFFS[2][level] + LENS[2][level]) || topic.charAt(OFFS[2][level] + LENS[2][level]) == '/')) {
								++level;
						}
						if (level > lv)
							ch = 2;
					}
					// level now indexes the deepest matched segment, or -1, in which case every
					// prefix comes from substring.
					--level;
					String subTopic;
					// Walks '/' positions from the right. The full topic is not looked up in the
					// wildcard map. In the example, the keys are org/osgi/framework/BundleEvent
					// (substring), org/osgi/framework (FW_TOPICS[0]), then org/osgi and org
					// (SERV_TOPICS).
					for (int index = topic.lastIndexOf('/'); index >= 0; index = subTopic.lastIndexOf('/')) {
						// A cut at OFFS[ch][level+1]-1 falls right after segment level. Under
						// ch=1, levels 2 and 3 map to FW_TOPICS, while levels 0 and 1 fall through
						// to SERV_TOPICS because their offsets agree.
						if (level >= 0 && index == OFFS[ch][level + 1] - 1) {
							if (ch == 2)
								subTopic = MBS_TOPICS[level--];
							else if (ch == 1 && level > 1)
								subTopic = FW_TOPICS[--level - 1];
							else
								subTopic = SERV_TOPICS[level--];
						} else {
							subTopic = topic.substring(0, index);
						}
						empty &= getHandlers(subTopic, tracker.topicsW, handlers);
					}
				}
			}
			// Returns before building the Event or touching any queue.
			if (empty)
				return;
			if (event == null) {
				event = AllFrameworkListenersImpl.getEvent(topic, osgiEvent);
			}
			if (synch) {
				// Computed once and passed to every handler wrapper.
				Object perm = Activator.createTopicPermission(topic, TopicPermission.SUBSCRIBE);
				if (Activator.sm != null) {
					pa.lock(event, handlers, perm);
					AccessController.doPrivileged(pa);
					return;
				}
    			if (Activator.useWatchdogSynch) {
    				new SynchNotifier(handlers, event, perm, 0, 0, this);
    			} else {
    				deliverEvents(handlers, event, perm);
    			}
			} else {
				// The same handlers list goes onto each queue that has handlers. The first enqueue
				// uses the counts already raised during lookup, and each further one raises them
				// again through incShared. With two priority queues plus the default queue, the
				// counts rise by 1 at lookup and by 2 here.
				synchronized (tracker) {
					boolean inc = false;
					ASynchQueue prio_queue = null;
					prioQueues: for (int i = 0; i < prio_queues.values.length; i++) {
						prio_queue = (ASynchQueue) prio_queues.values[i];
						if (prio_queue == null || prio_queue.handlersCount <= 0)
							continue prioQueues;
						synchronized (prio_queue) {
							// Each entry is the event followed by its handlers list.
							prio_queue.events.put(event);
							prio_queue.events.put(handlers);
							if (inc) 
								incShared(handlers);
							else
								inc = true;
						    // Wakes a running worker, or starts one while this queue's lock is
						    // held.
						    if (prio_queue.active)
						    	prio_queue.notify();
						    else
						    	startAsynchQueue(prio_queue, security);
					    }
				    }
					
					Collection collection = group_queues.values();
				    Iterator iterator = collection.iterator();
				    do {
						ASynchQueue group_queue = null;
						groupQueues: for (; iterator.hasNext();) {
							group_queue = (ASynchQueue) iterator.next();
							if (group_queue == null || group_queue.handlersCount <= 0)
								continue groupQueues;
							synchronized (group_queue) {
								group_queue.events.put(event);
								group_queue.events.put(handlers);
								if (inc) 
									incShared(handlers);
								else
									inc = true;
							    if (group_queue.active)
							    	group_queue.notify();
							    else
							    	startAsynchQueue(group_queue, security);
						    }
					    }
				    } while(false);
					
					if (queue.handlersCount > 0) {
						synchronized (queue) {
							queue.events.put(event);
							queue.events.put(handlers);
							if (inc) 
								incShared(handlers);
							else
								inc = true;
						    if (queue.active)
						    	queue.notify();
						    else
						    	startAsynchQueue(queue, security);
					    }
					}
				}
			}
		}
		finally {
			// Restores the caller's context; a failure is logged, not thrown, so it cannot mask an
			// exception from the body.
			if (ctx != null) {
				try {
					Activator.resman.switchToContext(ctx);
				}
				catch (Exception exc) {
					Log log = Activator.log;
					if (log != null)
						log.error(NLS.fmt("[Event Admin] Error switching to resource context: {0}", ctx), exc); //$NON-NLS-1$
				}
			}
		}
	}
	
	void incShared(SimpleArrayList handlers) {
		// Steps by two: even slots hold the lists, odd slots their arrays.
		for (int i = 0; i < handlers.size; i += 2)
			++((SimpleArrayList) handlers.data[i]).shared;
	}
	
	/**
	 * Called with the queue's lock held. Without the thread pool service, a dedicated thread is
	 * created. A positive queue priority maps through getThPriority; otherwise the pool gets 5 and
	 * a new thread keeps its inherited priority.
	 */
	void startAsynchQueue(ASynchQueue queue, boolean security) {
		if (security && Activator.sm != null) {
			pa.lock(queue);
			AccessController.doPrivileged(pa);
			return;
		}
		ThreadPoolManager thPool = (ThreadPoolManager)thPoolTracker.getService();
		if (thPool == null) {
			Thread th = new Thread(queue, queue.thname);
			if (queue.priority > 0) {
				th.setPriority(getThPriority(queue));
			}
			th.start();
		}
		else {
			thPool.execute(queue, queue.priority > 0 ? getThPriority(queue) : 5, queue.thname);
		}
		// Reached only on the non-privileged path; the pa path returns earlier.
		queue.active = true;
	}

	static int getThPriority(ASynchQueue queue) {
		// Each ten units of queue priority lowers thread priority by one, floored at
		// NORM_PRIORITY: 25 gives 10-2=8, and 70 gives 3, raised to 5.
		int priority =  Thread.MAX_PRIORITY - (queue.priority / 10);
		if (priority < Thread.NORM_PRIORITY)
			priority = Thread.NORM_PRIORITY;
		return priority;
	}
	
	static void deliverEvents(SimpleArrayList handlers, Event event, Object perm) {
		HandlersTracker tracker = EventAdminImpl.tracker;
		boolean prepare = true;
		if (tracker != null) {
			// Walks the pairs with no priority or group filter and no callback; each call's
			// returned flag becomes prepare for the next.
			for (int i = 0; i < handlers.size; i++)
				prepare = 0 == deliverEvent(event, (SimpleArrayList) handlers.data[i], 
						(Object[]) handlers.data[++i], tracker, perm, null, -1, 0, -1, null, prepare);
		}
	}
	
	/**
	 * Returns true on a miss, so callers can AND results into an empty flag. A hit records the
	 * pair and raises the list's shared count.
	 */
	boolean getHandlers(String topic, HashMap topics, SimpleArrayList handlers) {
		SimpleArrayList hs = (SimpleArrayList) topics.get(topic);
		if (hs != null) {
			handlers.add(hs);
			handlers.add(hs.data);
			++hs.shared;
			return false;
		}
		return true;
	}
	
	/**
	 * Delivers to wrappers from index j, limited to one priority unless it is -1 and to one group
	 * unless it is null. It returns 0 or 1 to encode the prepare flag, or 2 when the callback's id
	 * changed during a handler call; on 2 the shared count is left untouched.
	 */
	static int deliverEvent(Event event, SimpleArrayList hs, Object[] data, HandlersTracker tracker, Object perm, HangedCallback hcb, int id, int j, int priority, String group, boolean prepare) {
		HandlerWrapper wrapper = null;
		for (; j < data.length; j++) {
			wrapper = (HandlerWrapper) data[j];
			// A hanged-handler notice is never sent to the handler it reports.
			if ((event instanceof HangedEvent) && (((HangedEvent) event).hanged == wrapper))
				continue;
			// A null slot ends the used part of the array.
			if (wrapper == null)
				break;
			if (priority != -1 && priority != wrapper.priority)
				continue;
			if (group != null && !group.equals(wrapper.group))
				continue;
			if (!wrapper.blacklisted) {
				EventHandler handler = wrapper.getHandler(tracker);
				if (handler == null)
					continue;
				if (HandlerWrapper.isHanged(handler)) {
    				Log log = Activator.log;
    				if (log != null)
    					log.warning(NLS.fmt("[Event Admin] Event {0} will not be delivered to hanged listener {1}", event, handler), null); //$NON-NLS-1$
    			} else {
    				// Records the running handler, its timeout, its start tick and its index under
    				// the callback's lock, so the callback holder can see which call is in
    				// progress.
    				if (hcb != null) {
						synchronized (hcb) {
		    				hcb.bad = wrapper;
		    				hcb.badService = handler;
		    				hcb.timeout = getTimeout(event);
		    				hcb.time = Time.getTick(); //time when delivery to the handler starts
		    				hcb.j = j;
						}
    				}
    				prepare = wrapper.deliverEvent(event, tracker, perm, prepare);
    				if (hcb != null) {
						synchronized (hcb) {
    	    				// A changed id means the callback was reset while the handler ran; the
    	    				// handler is cleared from the hanged set and the rest of this walk is
    	    				// abandoned.
    	    				if (id != hcb.id) {
    	    					HandlerWrapper.removeHanged(handler);
    	    					return 2;
    	    				}
    	    				hcb.bad = null;
    	    				hcb.badService = null;
						}
    				}
			    }
			}
		}
		if (hcb != null) {
			synchronized (hcb) {
		    	hcb.j = 0;
			}
    	}
		synchronized (tracker) {
			// Lowers the count only when the walk reached the end and hs still holds this array.
			if (hs.data == data) {
				if (j == data.length || wrapper == null)
					--hs.shared;
			}
			return prepare ? 0 : 1;
		}
	}
	
	static int getTimeout(Event event) {
		int timeout = Activator.timeout;
		// Per-event override, an Integer or numeric String multiplied by 1000, so "3" gives 3000.
		// Unparsable strings and other types keep Activator.timeout.
		Object timeoutVal = event.getProperty("mbs.eventadmin.listener.timeout"); //$NON-NLS-1$
		if (timeoutVal != null) {
			if (timeoutVal instanceof Integer)
				timeout = ((Integer) timeoutVal).intValue() * 1000;
			else if (timeoutVal instanceof String) {
				try {
					timeout = Integer.parseInt((String) timeoutVal) * 1000;
				} catch (NumberFormatException exc) {
				}
			}
		}
		return timeout;
	}
	
	static Event getHangedHandlerEvent(EventHandler handler,Event event, HandlerWrapper hanged) {
		// The notice carries the handler and the event it was stuck on. hanged rides on the
		// HangedEvent so deliverEvent skips that wrapper.
		Map<String, Object> properties = new HashMap<String, Object>(2);
		properties.put(HANDLER_PROPERTY, handler);
		properties.put(EVENT_PROPERTY, event);
		return new HangedEvent(HANGED_HANDLER_TOPIC, properties, hanged);
	}
}
