/*
 * Keeps a bounded cache of recent events grouped by topic, publishes itself as the EventCollector
 * service, and replays cached events to handlers that are added later. newEvent appends under the
 * eventSynch lock and evicts one event once the count passes the limit; the query methods copy
 * matching events while holding the same lock. collectorAdded snapshots the matching events into
 * tasks under the lock, then dispatches them outside it through a fresh AsyncUtil for which this
 * instance acts as hang handler and thread factory. The last submitted task closes that AsyncUtil
 * through collectorProcessed, and open must run before close can unregister anything.
 */
package com.zalnoren.mbs.impl.services.event;

import com.zalnoren.mbs.impl.services.event.Activator;
import com.zalnoren.mbs.impl.services.event.HandlerWrapper;
import com.zalnoren.mbs.impl.services.event.HandlersTracker;
import com.zalnoren.mbs.services.event.tracker.EventCollector;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.common.ThreadUtils;
import com.zalnoren.util.concurrent.AsyncUtil;
import com.zalnoren.util.concurrent.HangedTaskHandler;

import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadFactory;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventCollectorImpl implements EventCollector, HangedTaskHandler, ThreadFactory {
  
  private static final Logger logger = LoggerFactory.getLogger(EventCollectorImpl.class);
  
  /**
   * The bundle context.
   */
  private BundleContext context;
  
  /**
   * Registration of EventCollector service. 
   */
  private ServiceRegistration<EventCollector> reg;
  
  /**
   * Cached events.
   */
  private Object eventSynch = new Object();
  /**
   * Guarded by eventSynch; the iteration order is the order in which topics were first inserted,
   * so the query results group events by topic rather than listing them in overall arrival order.
   */
  private Map<String, List<Event>> events = new LinkedHashMap<String, List<Event>>();
  /**
   * Only ever increments; once it passes eventLimit, every new event triggers exactly one
   * eviction, which keeps the cache at eventLimit entries.
   */
  private int eventCount = 0;
  private int eventLimit; 
  
  /**
   * The maximum number of events which can be cached.
   */
  private static final int DEFAULT_EVENTS_LIMIT = 1000;
  
  public EventCollectorImpl(BundleContext context) {
    this.context = context;
    // The limit is read from the mbs.events.collector.limit property with 1000 as the fallback;
    // zero or negative values are logged and replaced by the default.
    eventLimit = PropertyUtils.getInteger(null, "mbs.events.collector.limit", DEFAULT_EVENTS_LIMIT);
    if (eventLimit <= 0) {
      logger.warn("Non positive {} value: {}", "mbs.events.collector.limit", eventLimit);
      eventLimit = DEFAULT_EVENTS_LIMIT;
    }
  }
  
  /**
   * Come new event.
   * 
   * @param event new event.
   */
  public void newEvent(Event event) {
    synchronized (eventSynch) {
      
      // Cache event.
      String topic = event.getTopic();
      List<Event> eventList = events.get(topic);
      if (eventList == null) {
        eventList = new LinkedList<Event>();
        events.put(topic, eventList);
      }
      eventList.add(event);
      
      // Remove eldest if reached max capacity.
      if (++eventCount > eventLimit) {
        // Eviction takes the head of the first topic in map order, which need not be the oldest
        // event overall: with limit 2 and events A1, B1, A2, topic A is first, so A1 is removed,
        // leaving A:[A2] and B:[B1].
        String eldestKey = events.keySet().iterator().next();
        eventList = events.get(eldestKey);
        eventList.remove(0);
        // Dropping an emptied topic keeps the first map key pointing at a non-empty list; if that
        // topic returns later, it is re-added at the end of the map order.
        if (eventList.isEmpty()) {
          events.remove(eldestKey);
        }
      }
    }
  }
  
  public Collection<Event> getEvents() {
    List<Event> result = new ArrayList<Event>(4);
    synchronized (eventSynch) {
      fillEvents(result, null);
    }
    return result;
  }
  
  /**
   * The caller must hold eventSynch; a null filter copies every cached event.
   */
  private void fillEvents(List<Event> result, Filter filter) {
    for (List<Event> eventList : events.values()) {
      if (filter == null) {
        result.addAll(eventList);
      } else {
        for (Event event : eventList) {
          if (event.matches(filter)) {
            result.add(event);
          }
        }
      }
    }
  }

  public Collection<Event> getEvents(String topic, String filter) throws InvalidSyntaxException {
    List<Event> result = new ArrayList<Event>(4);
    // The filter is parsed before the lock is taken, so a syntax error throws before anything is
    // collected.
    Filter f = filter != null ? context.createFilter(filter) : null;
    synchronized (eventSynch) {
      // A null topic searches all topics, and an unknown topic yields an empty result.
      if (topic != null) {
        List<Event> eventList = events.get(topic);
        if (eventList != null) {
          for (Event event : eventList) {
            if (f == null || event.matches(f)) {
              result.add(event);
            }
          }
        }
      } else {
        fillEvents(result, f);
      }
    }
    return result;
  }
  
  /**
   * Called when bundle is open.
   */
  public void open() {
    reg = context.registerService(EventCollector.class, this, null);
  }

  /**
   * Called when bundle is closed.
   */
  public void close() {
    if (reg != null) {
      reg.unregister();
    }
  }
  
  /**
   * Called when new handler is registered. In this case entire chached events should be
   * delivered one more time.
   * 
   * @param wrapper handler wrapper.
   * @param collector handlers tracker.  
   */
  public void collectorAdded(HandlerWrapper wrapper, HandlersTracker collector) {
    logger.debug("Event collector registered {}", wrapper.handlerRef);
    List<EventTask> tasks = new LinkedList<EventTask>();
    // Tasks are built under the lock but run after it is released, so slow handlers do not block
    // newEvent.
    synchronized (eventSynch) {
      for (Map.Entry<String, List<Event>> entry : events.entrySet()) {
        String topic = entry.getKey();
        // A topic matches when the wrapper accepts all topics, lists the topic exactly, or its
        // topicsW matches the topic through containsPref.
        if (wrapper.all ||
           (wrapper.topics != null && wrapper.topics.contains(topic)) ||
           (wrapper.topicsW != null && wrapper.topicsW.containsPref(topic))) {
          for (Event event : entry.getValue()) {
            tasks.add(new EventTask(wrapper, collector, event));
          }
        }
      }
    }
    if (tasks.size() > 0) {
      logger.debug("Dispatching collected events to {}", wrapper.handlerRef);
      final EventCollectorImpl instance = this;
      // The AsyncUtil is constructed inside a privileged action, so its creation runs with this
      // code's own permissions.
      AsyncUtil asyncUtil = AccessController.doPrivileged(new PrivilegedAction<AsyncUtil>() {
        public AsyncUtil run() {
          return new AsyncUtil(Activator.timeout, Activator.timeout, instance, instance);
        }
      });
      asyncUtil.open();
      for (Iterator<EventTask> it = tasks.iterator(); it.hasNext(); ) {
        EventTask task = it.next();
        // Only the last task gets the AsyncUtil reference, and after delivering its event it calls
        // collectorProcessed to close the dispatcher.
        if (!it.hasNext()) {
          task.asyncUtil = asyncUtil;
        }
        asyncUtil.executeAsyncTask(task, Activator.blacklist);
      }
    }
  }
  
  /**
   * Called when dispatching cached events to new added handler is finished.
   * 
   * @param asyncUtil async util.
   * @param handlerRef handler service reference.
   */
  public void collectorProcessed(AsyncUtil asyncUtil, ServiceReference<?> handlerRef) {
    logger.debug("Dispatching collected events to {} finished", handlerRef);
    asyncUtil.close();
  }

  /**
   * Called if event handler is hanged during event deilvery.
   * 
   * @param task event task.
   */
  public void hanged(Runnable task) {
    // The cast assumes the runnable is an EventTask, which is the only kind of task this class
    // submits.
    logger.error("Handler {} has hanged while dispatching collected events", ((EventTask) task).wrapper.handlerRef);
  }
  
  /**
   * Delivers one cached event to one handler; its asyncUtil field is set only on the final task of
   * a replay batch.
   */
  class EventTask implements Runnable {
    private HandlerWrapper wrapper;
    private HandlersTracker tracker;
    private Event event;
    AsyncUtil asyncUtil;
    
    EventTask(HandlerWrapper wrapper, HandlersTracker tracker, Event event) {
      this.wrapper = wrapper;
      this.tracker = tracker;
      this.event = event;
    }

    public void run() {
      List<Permission> perm = null;
      // With a security manager present, the delivery carries a topic subscribe permission, plus
      // an event-properties permission when strict checks are enabled.
      if (Activator.sm != null) {
        perm = new ArrayList<Permission>(2);
        if (Activator.strictEventPropertiesPermissionChecks()) {
          perm.add(Activator.createEventPropertiesPermission(event, "subscribe")); 
        }
        perm.add(Activator.createTopicPermission(event.getTopic(), "subscribe"));
      }
      wrapper.deliverEvent(event, tracker, perm, true);
      if (asyncUtil != null) {
        collectorProcessed(asyncUtil, wrapper.handlerRef);
      }
    }
  }

  private static int dispatcherCounter = 0;
  
  @Override
  public Thread newThread(Runnable r) {
    logger.debug("Start new event collector dispatcher thread");
    // The numbers come from a static counter shared by all instances, so thread names keep
    // counting up across replays.
    return ThreadUtils.createThread(null, r, "Event collector async dispatcher #" + dispatcherCounter++);      
  }
  
}
