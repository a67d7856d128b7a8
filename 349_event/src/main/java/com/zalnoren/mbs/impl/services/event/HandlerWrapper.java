package com.zalnoren.mbs.impl.services.event;

import com.zalnoren.mbs.services.eventadmin.EventPrivate;
import com.zalnoren.mbs.services.eventadmin.SecurityEvent;
import com.zalnoren.mbs.services.eventadmin.access.EventAccess;
import com.zalnoren.mbs.services.eventadmin.hooks.EventHandlerGroupHook;
import com.zalnoren.util.acc.ACCAdmin;
import com.zalnoren.util.hash.HashObjIntNS;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.security.AccessControlContext;
import java.security.Permission;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * <p>
 * Class <code>HandlerWrapper</code> represents a single service object
 * (inheriting <code>EventHandler</code>) which implements a specific event
 * handler registered within the mbs.
 */
public final class HandlerWrapper {

	/**
	 * Used to store hanged services loaded from this framework.
	 */
	static HashObjIntNS hangedServices = new HashObjIntNS(10, false); // contains
																		// EventHandler
																		// service
																		// objects

	static void addHanged(HandlerWrapper hw, Object handler) {
		// The count is kept per service object, so several wrappers sharing one handler each add
		// one; wrappers that are no longer tracked add nothing. A missing key reads as -1 and
		// starts the count at 1.
		synchronized (hangedServices) {
			if (hw.tracked) {
				int ks = hangedServices.get(handler);
				hangedServices.put(handler, ks == -1 ? 1
						: ks + 1);
			}
		}
	}

	/**
	 * A count of 1 drops the entry and a higher count is lowered by one; a missing key (-1) or a
	 * zero count is left as it is.
	 */
	static void removeHanged(Object handler) {
		synchronized (hangedServices) {
			int ks = hangedServices.get(handler);
			if (ks == 1) {
				hangedServices.remove(handler);
			} else if (ks > 0) {
				hangedServices.put(handler, ks - 1);
			}
		}
	}

	/**
	 * Missing keys read as -1, so a handler never counted is not hanged.
	 */
	static boolean isHanged(Object handler) {
		synchronized (hangedServices) {
			return hangedServices.get(handler) > 0;
		}
	}

	/**
	 * The event handler service reference.
	 */
	ServiceReference handlerRef;

	/**
	 * The bundle context used for accessing the service registry.
	 */
	BundleContext bc;

	/**
	 * The list of topics which this handler listens to.
	 */
	SimpleArrayList topics = null;

	/**
	 * The list containing the topics prefixes which this handler listens to.
	 */
	SimpleArrayList topicsW = null;

	/**
	 * A flag indicating whether the <code>topics</code> list contains the value
	 * "*" (the wildcard that matches every topic).
	 */
	boolean all;

	/**
	 * The priority of the asynch event delivery.
	 */
	int priority = 0;

	/**
	 * The name of the group from EventHandlerGroupHook
	 */
	String group = null;

	/**
	 * The filter used to filter events delivered to this event handler.
	 */
	Filter filter;

	/**
	 * The event handler service object.
	 */
	EventHandler handler;

	/**
	 * Flag indicating whether the event handler service object is active. If it
	 * is active, we should either keep or obtain it via <code>getService</code>
	 * method in <code>BundleContext</code> interface. In the opposite case, we
	 * should not try to obtain it on any condition.
	 */
	boolean active = true;

	/**
	 * Flag indicating that the object is tracked with the tracker. Used in
	 * removing events when a wrapper is already untracked.
	 */
	boolean tracked = false;

	/**
	 * Used in service modification.
	 */
	HandlerWrapper modified;

	/**
	 * Used in service modification.
	 */
	HandlerWrapper parent;

	/**
	 * Indicating the handler has enough permission, so it can receiver all
	 * events. It is used to avoid permission checks when handler has All
	 * Permission.
	 */
	boolean allpemrs = false;

	/**
	 * The handler "mbs.events.securityID" property
	 */
	String securityId;

	/**
	 * Determines if the service is in the blacklist (avoid additional checks
	 * during Post because the service is increased after the tracker iteration)
	 */
	boolean blacklisted = false;

	/**
	 * Creates new HandlerWrapper given a specified event handler service and
	 * bundle context in which the service was registered.
	 * 
	 * @param handlerRef
	 *            the event handler service
	 * @param bc
	 *            the bundle context in which the service was registered
	 */
	public HandlerWrapper(ServiceReference handlerRef, BundleContext bc) {
		this.handlerRef = handlerRef;
		this.bc = bc;
	}

	/**
	 * Copy constructor, used in modifying service properties.
	 */
	public HandlerWrapper(HandlerWrapper wrapper) {
		handlerRef = wrapper.handlerRef;
		bc = wrapper.bc;
		handler = wrapper.handler;
		// parent always names the first wrapper of the chain, and that wrapper's modified points
		// to the newest copy, so the tracker can reach the latest copy from the object it holds.
		// Topics, filter and priority are not copied; init must be run on the copy.
		parent = wrapper.parent == null ? wrapper : wrapper.parent;
		parent.modified = this;
	}

	/**
	 * Tests if the handler sets a security ID or a priority, so its bundle
	 * should be checked for All Permission.
	 */
	private boolean shouldCheckForAdminPermission() {
		return handlerRef.getProperty("mbs.events.securityID") != null
				|| handlerRef.getProperty("mbs.events.handlerPriority") != null;
	}

	/**
	 * Initializes this wrapper - parse topics and filter properties.
	 * 
	 * @return <code>true</code>if this wrapper is correctly initialized and
	 *         ready for use; <code>false</code> if no topics are specified.
	 */
	public boolean init(EventAdminImpl eadmin) {
		// Everything parsed from properties is reset, so a repeated init on a copy starts from
		// empty lists.
		topics = new SimpleArrayList(3);
		topicsW = new SimpleArrayList(3);
		filter = null;
		all = false;

		// initialize topics properties
		Object topicsProp = handlerRef.getProperty("event.topics");

		if (topicsProp instanceof String) {
			all = addTopic((String) topicsProp);
		} else if (topicsProp instanceof String[]) {
			String[] topics = (String[]) topicsProp;
			LinkedList processed = new LinkedList();
			for (int i = 0; i < topics.length; i++) {
				// Null entries are logged with the same message as duplicates and skipped.
				if (topics[i] == null || processed.contains(topics[i])) {
					Activator.log.warning(NLS.fmt(
							Messages.TOPIC_DUPLICATED, topics[i], handlerRef),
							null);
					continue;
				}
				processed.add(topics[i]);
				// "*" covers every topic, so parsing stops; topics stored before it stay in the
				// lists but track() ignores them once all is set.
				if (addTopic(topics[i])) {
					all = true;
					break;
				}
			}
		} else if (topicsProp instanceof Collection) {
			Iterator topics = ((Collection) topicsProp).iterator();
			LinkedList processed = new LinkedList();
			while (topics.hasNext()) {
				Object topic = topics.next();
				// A non-String element fails the cast and is logged and skipped; the remaining
				// elements are still processed.
				try {
					String topicS = (String) topic;
					if (topicS == null || processed.contains(topicS)) {
						Activator.log.warning(NLS.fmt(
								Messages.TOPIC_DUPLICATED, topicS, handlerRef),
								null);
						continue;
					}
					processed.add(topicS);
					if (addTopic(topicS)) {
						all = true;
						break;
					}
				} catch (Exception e) {
					if (Activator.log != null) {
						Activator.log.warning(NLS.fmt(
								Messages.TOPIC_ERR, topic, handlerRef), e);
					}
				}
			}
		}
		// With no usable topic the wrapper is neither tracked nor counted on any queue.
		if (!all && topics.size == 0 && topicsW.size == 0) {
			return false;
		}

		// initialize filter properties
		try {
			// A filter that cannot be parsed is logged, and filter stays null, so events then
			// reach this handler unfiltered.
			String filterProp = (String) handlerRef
					.getProperty("event.filter");
			if (filterProp != null) {
				this.filter = bc.createFilter(filterProp);
			}
		} catch (Exception e) {
			if (Activator.log != null) {
				Activator.log.warning(NLS.fmt(
						Messages.FILTER_ERR,
						handlerRef.getProperty("event.filter"),
						handlerRef), e);
			}
		}

		// This local flag, not the field, chooses between a priority or group queue and the shared
		// queue.
		boolean priority = true;
		if (Activator.sm != null) { // with strict security
			priority = Activator.fwaccess != null
					&& Activator.fwaccess.isSystem(handlerRef.getBundle());
			// Under a security manager, only system bundles, or handlers that set a security ID or
			// priority and whose bundle holds All Permission, get allpemrs.
			if (priority) { // system bundle has enough permissions
				allpemrs = true;
			} else if (shouldCheckForAdminPermission()
					&& handlerRef.getBundle().hasPermission(Activator.allperm)) {
				allpemrs = true; // pri handler has enough permissions
			}
		} else {
			// Without a security manager every handler takes the priority path below.
			allpemrs = true;// simulate All Permission for EH
		}

		if (allpemrs) {
			priority = true;
			// The security ID is honoured only for handlers with allpemrs.
			securityId = (String) handlerRef
					.getProperty("mbs.events.securityID");
		}
		if (priority) {
			try {
				// 49 is kept when neither a priority property nor a positive group priority is
				// given.
				this.priority = 49;// default
				Integer priprop = (Integer) handlerRef
						.getProperty("mbs.events.handlerPriority");
				if (priprop != null) {
					this.priority = priprop.intValue();
					// create asynch queue
					countPrioQueue(eadmin);
				} else { // Check if the property is registered. (lazy init
							// when the HG service is optional)
					EventHandlerGroupHook ehgHook = Activator.eventHandlerGroupHook;
					if (ehgHook != null) {
						String groupName = ehgHook.getHandlerGroup(handlerRef);
						if (groupName != null) { // has group priority
							this.group = groupName;
							// A group priority of zero or less keeps 49. Group queues are keyed by
							// group name, not by priority.
							int prioI = ehgHook.getGroupPriority(groupName);
							if (prioI > 0) {
								this.priority = prioI;
							}
							synchronized(EventAdminImpl.tracker) {
								ASynchQueue group_queue = (ASynchQueue)eadmin.group_queues.get(groupName);
								if(group_queue == null) {
									eadmin.group_queues.put(groupName, group_queue = new ASynchQueue(eadmin, this.priority, groupName));
								}
								group_queue.handlersCount++;
							}
						} else {
							countPrioQueue(eadmin);
						}
					} else { // Put default priority
						countPrioQueue(eadmin);
					}
				}
			} catch (Exception exc) {
				this.priority = 49;
				this.group = null;
				countPrioQueue(eadmin);
			}
		} else {
			// priority stays 0 here, which untrack uses to pick the shared queue for the
			// decrement.
			synchronized (EventAdminImpl.tracker) {
				eadmin.queue.handlersCount++;
			}
		}
		if (priority) {
			Activator.log.info(NLS.fmt(Messages.PRIORITY_HANDLER,
					handlerRef, new Integer(this.priority)));
		} else {
			Activator.log.info(NLS.fmt(Messages.NOPRIORITY_HANDLER,
					handlerRef));
		}
		return true;
	}

	/**
	 * Checks whether the passed topic is "*" or ends with "/*", otherwise it is
	 * added to the list with topics this wrapper listens to.
	 * 
	 * @param topic
	 *            the topic to be processed.
	 */
	boolean addTopic(String topic) {
		if (topic.equals("*")) {
			return true;
		} else if (topic.endsWith("/*")) {
			topicsW.add(topic.substring(0, topic.length() - 2));
		} else {
			topics.add(topic);
		}
		return false;
	}

	private void countPrioQueue(EventAdminImpl eadmin) {
		synchronized (EventAdminImpl.tracker) {
			ASynchQueue prio_queue = (ASynchQueue) eadmin.prio_queues
					.get(this.priority);
			if (prio_queue == null) {
				eadmin.prio_queues.put(this.priority,
						prio_queue = new ASynchQueue(eadmin, this.priority));
			}
			prio_queue.handlersCount++;
		}
	}

	/**
	 * getService runs outside the lock. Its result is stored only if the wrapper is still active
	 * and no other thread stored one first, but the caller gets its own result either way.
	 */
	EventHandler getHandler(HandlersTracker tracker) {
		EventHandler handler = null;
		synchronized (tracker) {
			if (!active) {
				return null;
			}
			handler = this.handler;
		}
		if (handler == null) {// obtain the service lazily
			handler = (EventHandler) bc.getService(handlerRef);
			synchronized (tracker) {
				if (active && this.handler == null) {
					this.handler = handler;
				}
			}
		}
		return handler;
	}

	/**
	 * Returns prepare unchanged when the event is not delivered and false once it is, so the
	 * caller runs prepare before the first real delivery only.
	 */
	boolean deliverEvent(Event event, HandlersTracker tracker, Object perm,
			boolean prepare) {
		Bundle bundle = handlerRef.getBundle();
		if (bundle == null) { // no bundle -> no check
			return prepare;
		}
		Filter filter = null;
		EventHandler handler = null;
		// Filter and handler are read under the tracker lock because removedService clears them
		// and sets active to false under that lock.
		synchronized (tracker) {
			if (!active) {
				return prepare;
			}
			filter = this.filter;
			handler = this.handler;
		}

		if (filter != null && !event.matches(filter)) {
			return prepare;
		}

		// Handlers with allpemrs skip bundle permission checks; only those with a security ID are
		// checked against the access context for that ID.
		if (allpemrs) {
			if (securityId != null) {
				// check for handler service id properties and events
				Collection ps = event instanceof SecurityEvent ? ((SecurityEvent) event)
						.getPermissions() : null;
				// With neither a required permission nor SecurityEvent permissions, the event is
				// delivered without a check.
				if (perm != null || ps != null) {
					boolean hasPerms = false;
					ACCAdmin accAdmin = Activator.accAdmin;
					// A missing ACCAdmin or access context counts as lacking the permissions.
					if (accAdmin != null) {
						AccessControlContext acc = accAdmin
								.getACC(securityId);
						if (acc != null) {
							try {
								if (ps != null) {
									Iterator iterator = ps.iterator();
									while (iterator.hasNext()) {
										Permission p = (Permission) iterator
												.next();
										acc.checkPermission(p);
									}
								}
								if (perm != null) {
									acc.checkPermission((Permission) perm);
								}
								hasPerms = true;
							} catch (SecurityException se) {
								// do nothing
							}
						}
					}
					if (!hasPerms) {
						if (Activator.DEBUG) {
							Log log = Activator.log;
							if (log != null) {
								log.debug(NLS.fmt(
										Messages.NOPERMS_SE_ID, bundle,
										securityId, event), null);
							}
						}
						return prepare;
					}
				}
			}
		} else {
			if (perm != null && !bundle.hasPermission(perm)) {
				if (Activator.DEBUG && Activator.log != null) {
					Activator.log.debug(NLS.fmt(
							Messages.NOPERMS_SUBSCRIBE, bundle,
							event.getTopic()), null);
				}
				return prepare;
			}
			if (event instanceof SecurityEvent) { // Security event check
				if (!bundle.hasPermission(((SecurityEvent) event)
						.getPermission())) {
					if (Activator.DEBUG && Activator.log != null) {
						Activator.log.debug(NLS.fmt(Messages.NOPERMS_SE,
								bundle, event), null);
					}
					return prepare;
				}
			}
		}
		// A null service object leaves the event undelivered and prepare still pending.
		if (handler == null) {// obtain the service lazily
			handler = (EventHandler) bc.getService(handlerRef);
			synchronized (tracker) {
				if (active && this.handler == null) {
					this.handler = handler;
				}
			}
		}
		if (handler != null) {
			String ctx = null;
			// prepare runs in the event object's context, and a failure only logs; delivery still
			// goes ahead.
			if (prepare) {
				try {
					EventPrivate ep = EventAccess.getEventPrivate(event);
					if (ep != null) {
						try {
							if (Activator.resman != null) {
								ctx = Activator.resman.switchToObjectContext(ep);
							}
							ep.prepare();
						} finally {
							if (ctx != null) {
								Activator.resman.switchToContext(ctx);
							}
						}
					}
				} catch (Exception exc) {
					if (Activator.log != null) {
						Activator.log.warning(Messages.PREP_WARN, exc);
					}
				}
			}
			try {
				if (Activator.resman != null) {
					// handleEvent runs in the handler bundle's context, and the previous context
					// is restored in finally.
					ctx = Activator.resman.switchToBundleContext(bundle);
				}
				long time = Activator.DEBUG ? System.currentTimeMillis() : 0;
				handler.handleEvent(event);
				if (Activator.DEBUG) {
					time = System.currentTimeMillis() - time;
					if (Activator.debugTime >= 0
							&& time >= Activator.debugTime) {
						Activator.log.debug("[EventAdmin] Time to deliver "
								+ event + " counter "
								+ event.getProperty("counter") + " to "
								+ handler + " : " + time, null);
					}
				}

			} catch (Throwable e) {
				if (Activator.log != null) {
					Activator.log.warning(NLS.fmt(Messages.HANDLER_ERR,
							handler), e);
				}
			} finally {
				if (ctx != null) {
					Activator.resman.switchToContext(ctx);
				}
			}
			// A handler that threw still counts as delivered, so prepare is not repeated.
			return false;
		}
		return prepare;
	}
}
