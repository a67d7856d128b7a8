package com.zalnoren.mbs.impl.services.jsonrpc.event;

import com.zalnoren.mbs.services.eventadmin.remote.AbstractSubscriptionHandler;
import com.zalnoren.mbs.services.eventadmin.remote.RemoteEventsConfiguration;
import com.zalnoren.mbs.services.eventadmin.remote.SubscriptionParameters;
import com.zalnoren.mbs.services.remote.event.util.RemoteEventsUtil;
import com.zalnoren.util.json.Introspector;
import com.zalnoren.util.timer.TimerListener;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

/**
 * Subscription handler class for long polling remote events.
 * 
 */
public class JSONPullSubscriptionHandler extends AbstractSubscriptionHandler<Object> implements TimerListener {
  
  /** Events already returned by a poll, mapped to the number of times they have been returned. An event is removed when its response is reported as sent or when its retry count is used up. */
	private Map<Object, Integer> pendingEvents = new LinkedHashMap<Object, Integer>(); 
  
  private final RemoteEventsImpl manager;
  
  protected JSONPullSubscriptionHandler(RemoteEventsImpl manager, BundleContext context, String id, Collection<SubscriptionParameters> parameters,
          RemoteEventsConfiguration reConfiguration, String securityID) {
    super(context, id, parameters, reConfiguration, securityID);
    this.manager = manager;
  }

  /**
   * The timer is armed before the base activation, so an idle subscription can expire even if it
   * is never polled.
   */
  protected void activate() {
    manager.addInactivityTimer(this);
    super.activate();
  }
  
  protected void deactivate() {
    manager.removeInactivityTimer(this);
    super.deactivate();
  }
  
  protected Object createSerializableEvent(Event event, int sequenceNumber) {
    Introspector introspector = Activator.findIntrospector(event.getTopic());

    Object exportable = RemoteEventsUtil.makeExportable(event, sequenceNumber, introspector, id);
    try {
      return introspector.toJson(exportable);
    }
    catch(Exception e) {
      throw new IllegalArgumentException("Cannot serialize event " + e);
    }
  }
  
	/**
	 * The inactivity timer is stopped while a poll is in progress and re-armed afterwards. A long
	 * poll therefore never counts as inactivity.
	 */
	public Collection<Object> getEvents(long timeout, List<Object> events) {
    manager.removeInactivityTimer(this);
    
    // Unconfirmed events are taken after the wait, so the lock is not held during it and events
    // confirmed meanwhile are not sent again; they are inserted at this index, ahead of new ones.
    int size = events.size();
    super.getEvents(timeout, events);
      
    synchronized (pendingEvents) {
      int retryCount = ((JSONPullConfiguration)reConfiguration).longPollingRetryCount();
      // An event returned N times is dropped once N reaches the retry count, after this final
      // resend.
      if (retryCount >= 0) {
        // resend events whose delivery has not been confirmed yet
        Iterator<Map.Entry<Object, Integer>> it = pendingEvents.entrySet().iterator();
        while (it.hasNext()) {
          Map.Entry<Object, Integer> entry = it.next();
          events.add(size++, entry.getKey());
          if (entry.getValue().intValue() >= retryCount) {
            it.remove();
          } else {
            entry.setValue(new Integer(entry.getValue().intValue()+1));
          }
        }
        // Only the new events, which now start at size, are added as pending with a count of 1.
        for (int i = size; i < events.size(); ++i) {
          pendingEvents.put(events.get(i), new Integer(1));
        }
      }
    }
    
    manager.addInactivityTimer(this);
    
    return events;
  }
  /**
   * Called when the response reached the client; confirmed events are no longer resent.
   */
  void eventsSent(Object[] events) {
    synchronized (pendingEvents) {
      for (Object event : events) {
        pendingEvents.remove(event);
      }
    }
  }
  
  /**
   * Drops events whose send count already exceeds a lowered retry limit.
   */
  void retryCountUpdated(int retryCount) {
    synchronized (pendingEvents) {
      Iterator<Map.Entry<Object, Integer>> it = pendingEvents.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<Object, Integer> entry = it.next();
        if (entry.getValue().intValue() > retryCount) {
          it.remove();
        }
      }
    }
  }
	
	/**
	 * An expired inactivity timer destroys the whole subscription.
	 */
	public void timer(int event) {
    manager.destroySubscription(id);
	}
}
