/*
 * Relays OSGi events on one topic and optional filter to an application handler through a
 * ReceiveHandler that the constructor registers as an EventHandler service. With a tracker type,
 * incoming events are held back until open() looks up the EventTrackerHandler services for that
 * type and has each one send its initial events straight to the application handler. Only then are
 * the held events released, so the initial state arrives before live events. Without a type,
 * events pass through at once. When a security manager is present, registry calls go through
 * SecurityUtil, and close() unregisters the handler.
 */
package com.zalnoren.mbs.services.event.tracker;

import com.zalnoren.mbs.services.eventadmin.EventTrackerHandler;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.security.SecurityUtil;

import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class EventTracker {

  /**
   * Service property, using which Event tracker handler could be found. 
   */
  public static final String TRACKER_TYPE_PROP = "mbs.event.trackerType";

  private final String topic, filter, type, typeFilter, initialSendFilter;
  private boolean opened = false;
  private final BundleContext context;
  private final Log log;
  private ServiceRegistration sReg;
  private SecurityUtil securityUtil;
  private final EventHandler appHandler;
  private final ReceiveHandler receiver;


  public EventTracker(BundleContext context, String topic, String filter, EventHandler appHandler) {
    this(context, topic, filter, null, null, appHandler);
  }

  public EventTracker(BundleContext context, String topic, String filter, String type, 
          String initialSendFilter, EventHandler appHandler) {

    this.context = context;
    if (context == null) {
      throw new IllegalArgumentException(Messages.NULL_BUNDLE_CONTEXT);
    }
    this.topic = topic;
    this.filter = filter;
    this.type = type;
    this.initialSendFilter = initialSendFilter;
    this.appHandler = appHandler;
    // For type "x" this builds (mbs.event.trackerType=x), the filter open() uses to select
    // EventTrackerHandler services.
    typeFilter = type != null ? '(' + TRACKER_TYPE_PROP + '=' + type + ')' : null;
    log = new Log(context);
    if (System.getSecurityManager() != null) {
      securityUtil = new SecurityUtil();
    }
    // true when no type is given, so the receiver forwards immediately; otherwise it buffers until
    // open() calls initialEventsSent().
    receiver = new ReceiveHandler(appHandler, type == null);
    Hashtable<String, String> props = new Hashtable<String, String>(2);
    props.put(EventConstants.EVENT_TOPIC, topic);
    // The filter key is added only when a filter was supplied, so the handler otherwise gets every
    // event on the topic.
    if (filter != null) {
      props.put(EventConstants.EVENT_FILTER, filter);
    }
    if (securityUtil != null) {
      try {
        sReg = securityUtil.registerService(EventHandler.class.getName(), receiver, props, context);
      } catch (Exception exc) {
        // On failure sReg stays null, so no events are received and close() does nothing.
        log.error(NLS.fmt(Messages.ERROR_REGISTERING_EVENT_HANDLER, props), exc);
      }
    } else {
      sReg = context.registerService(EventHandler.class.getName(), receiver, props);
    }
  }

  public String getTopic() {
    return topic;
  }

  public String getFilter() {
    return filter;
  }

  public String getType() {
    return type;
  }

  /**
   * Holds buffered events only before open() completes; the receiver sets its list to null once it
   * has flushed.
   */
  public List<Event> getCachedEvents() {
    return receiver.getEvents();
  }


  public synchronized void open() {
    // Calling again after a successful open, or with no type, does nothing; synchronized so the
    // flush runs once.
    if (opened || type == null) {
      return;
    }
    ServiceReference<?>[] refs = null;
    try {
      if (securityUtil != null) {
        refs = securityUtil.getServiceReferences(EventTrackerHandler.class.getName(), typeFilter, context);
      } else {
        refs = context.getServiceReferences(EventTrackerHandler.class.getName(), typeFilter);
      }
    } catch (Exception exc) {
      log.error(Messages.ERROR_GETTING_ETH, exc);
    }

    // A failed lookup leaves refs null, yet the tracker still opens and flushes its buffer.
    if (refs != null) {
      for (int i = 0; i < refs.length; i++) {
        if (refs[i] != null) {
          EventTrackerHandler eth = null;
          if (securityUtil != null) {
            try {
              eth = (EventTrackerHandler)securityUtil.getService(refs[i], context);
            } catch (Exception exc) {
              log.error(Messages.ERROR_GETTING_ETH, exc);
            }
          } else {
            eth = (EventTrackerHandler)context.getService(refs[i]);
          }
          if (eth != null) {
            // Initial events go to appHandler directly, not through the receiver, so they are not
            // buffered; the service is released right after.
            eth.sendInitialEvents(initialSendFilter, appHandler);
            context.ungetService(refs[i]);
          }
        }
      }
    }

    // Buffered live events are delivered only after every handler has sent its initial events.
    receiver.initialEventsSent();
    opened = true;
  }

  /**
   * opened is not reset; an IllegalStateException from an already unregistered registration is
   * ignored.
   */
  public void close() {
    try {
      if (sReg != null) {
        sReg.unregister();
      }
    } catch (IllegalStateException ignore) {}
  }
}
