package com.zalnoren.tools.iagent.ext.rpc.internal;

import com.zalnoren.tools.iagent.event.EventData;
import com.zalnoren.tools.iagent.event.EventSynchronizer;
import com.zalnoren.tools.iagent.ext.rpc.RemoteEventAdmin;
import com.zalnoren.tools.iagent.rpc.AbstractRemoteAdmin;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Implementation of the <code>RemoteEventAdmin</code> interface.
 * 
 */
public final class RemoteEventAdminImpl extends AbstractRemoteAdmin 
    implements RemoteEventAdmin, EventHandler {
  
  /**
   * The classes realized by this RemoteAdmin
   */
  private static final Class[] CLASSES = {RemoteEventAdmin.class};
  
  /**
   * The event topics to which the starter bundle subscribes
   * (event topic --> EventHandlerData)
   */
  private final Map topics = new HashMap();

  /**
   * The remote starter bundle's context
   */
  private BundleContext bc;
  
  /**
   * Registration for the RemoteEventAdmin service
   */
  private ServiceRegistration registration;
  
  /**
   * Constructor.
   */
  public RemoteEventAdminImpl() {
    super();
  }

  public Class[] remoteInterfaces() {
    return CLASSES;
  }

  public synchronized void registerEventHandler(final String topic) {
    // Each topic has one EventHandler registration, shared by every subscriber and reference
    // counted.
    EventHandlerData reg = (EventHandlerData) topics.get(topic);
    if (reg == null) {
      // there is no subscriber for this topic yet
      final Dictionary eventProps = new Hashtable(1, 1);
      // This same object is registered once per topic, so handleEvent receives events of every
      // subscribed topic.
      eventProps.put(EventConstants.EVENT_TOPIC, new String[] {topic});
      ServiceRegistration eventHandleRegistration = bc.registerService(EventHandler.class.getName(), 
          this, eventProps);
      reg = new EventHandlerData(eventHandleRegistration);
      topics.put(topic, reg);
    }
    // count this subscriber
    reg.addRef();
  }

  public synchronized void unregisterEventHandler(final String topic) {
    final EventHandlerData reg = (EventHandlerData) topics.get(topic);
    // Unsubscribing from a topic that was never registered is ignored.
    if (reg == null) {
      return;
    }
    reg.removeRef();
    // The handler is removed only when the last subscriber leaves. The map entry is dropped even
    // if the registration was already unregistered.
    if (reg.getRefsCount() == 0) {
      try {
        // remove topic from the list of topics to listen
        reg.registration.unregister();
      } catch (final IllegalStateException e) {
        // no problem
      } finally {
        topics.remove(topic);
      }
    }
  }

  public void handleEvent(final Event event) {
    // Events are dropped while no synchronizer is available.
    final EventSynchronizer synchronizer = Activator.getSynchronizer();
    if (synchronizer != null) {
      // construct a dictionary, containing the properties of the event
      final String[] propertyNames = event.getPropertyNames();
      // The table is sized for all event properties plus the topic entry.
      final Dictionary props = new Hashtable(propertyNames.length + 1, 1);
      props.put("topic.key", event.getTopic()); //$NON-NLS-1$
      for (int i = 0; i < propertyNames.length; i++) {
        // Values are sent as strings, so a null value becomes "null". An event property named
        // "topic.key" replaces the topic entry put above.
        props.put(propertyNames[i], String.valueOf(event.getProperty(propertyNames[i])));
      }
      synchronizer.enqueue(new EventData(props, event.getTopic()));
    }
  }

  protected ServiceRegistration getServiceRegistration() {
    return registration;
  }
  
  public synchronized void register(final BundleContext context) {
    // registerEventHandler registers through bc, so register must run first.
    bc = context;
    registration = bc.registerService(RemoteEventAdmin.class.getName(),
        this, null);
  }
  
  public synchronized void unregister() {
    // Topic handlers are removed before the service itself is unregistered.
    unregisterAllHandlers();
    if (registration != null) {
      registration.unregister();
      registration = null;
    }
  }

  private synchronized void unregisterAllHandlers() {
    // unsubscribe from all event topics
    try {
      for (final Iterator topicsIter = topics.entrySet().iterator(); topicsIter.hasNext();) {
        final EventHandlerData reg = (EventHandlerData) ((Map.Entry) topicsIter.next()).getValue();
        try {
          // remove topic from the list of topics to listen
          reg.registration.unregister();
        } catch (final IllegalStateException e) {
          // no problem
        }
      }
    } finally {
      // The map is cleared even if the loop throws.
      topics.clear();
    }
  }
  
  
  //<helper classes>
  /**
   * This class contains a ServiceRegistration which serves to subscribe as EventHandler
   * to an event topic and a counter which holds the number of the RemoteEventAdmin bundle's
   * subscribers to this topic.
   */
  private static final class EventHandlerData {
    /**
     * counter
     */
    private Integer counter = new Integer(0);
   
    /**
     * ServiceRegistration which serves to subscribe as EventHandler to an event topic
     */
    public final ServiceRegistration registration;

    public EventHandlerData(final ServiceRegistration registration) {
      this.registration = registration;
    }
   
    public void addRef() {
      counter = new Integer(counter.intValue() + 1);
    }

    public void removeRef() {
      counter = new Integer(counter.intValue() - 1);
    }

    public int getRefsCount() {
      return counter.intValue();
    }
  }
  //</helper classes>

}
