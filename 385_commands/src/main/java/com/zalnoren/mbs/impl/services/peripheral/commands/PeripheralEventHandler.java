package com.zalnoren.mbs.impl.services.peripheral.commands;

import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.security.SecurityUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Represents the Peripheral Event Handler and contains the methods
 * for displaying information about the specified Peripheral Events.
 */
public class PeripheralEventHandler implements org.osgi.service.event.EventHandler
{
  /**
   * Maps short command-line options to full event topics. Subscribe uses the keys to recognise
   * topic options, so adding an entry here also adds a new subscribe option.
   */
  public static final Map EVENT_TOPICS = new HashMap();

  static
  {
    /**
     * - short representation version of the topic = full representation of the topic.
     */
    EVENT_TOPICS.put("-pa", "com/zalnoren/mbs/services/peripheral/PeripheralEvent/ADDED");
    EVENT_TOPICS.put("-pu", "com/zalnoren/mbs/services/peripheral/PeripheralEvent/DESCRIPTOR_UPDATED");
    EVENT_TOPICS.put("-pr", "com/zalnoren/mbs/services/peripheral/PeripheralEvent/REMOVED");
    EVENT_TOPICS.put("-ps", "com/zalnoren/mbs/services/peripheral/PeripheralEvent/STATUS_UPDATED");
    EVENT_TOPICS.put("-do", "com/zalnoren/mbs/services/peripheral/DriverEvent/PROGRESS");
    EVENT_TOPICS.put("-ds", "com/zalnoren/mbs/services/peripheral/DriverEvent/STATUS_UPDATED");
  }
  
  /**
   * The class name type of registered services for the Event Handler.
   */
  private static final String EVENT_HANDLER_CLASS = EventHandler.class.getName();

  /**
   * Stream to print information from events.
   */
  private final PrintStream systemOut;

  /**
   * Subscription id of the current implementation of the Event Handler.
   */
  private final String subscribtionId;

  /**
   * Specified events to which current implementation of the Event Handler will be registered for.
   */
  private final List topics;
  
  /**
   * Filter for properties of events to which the current implementation of events handler will listen for.
   */
  private final String filter;

  /**
   * Service registration for the current implementation of Event Handler.
   */
  private ServiceRegistration servReg;



  public PeripheralEventHandler(PrintStream systemOut, Set shortTopics, String filter, String subscribtionId)
  {
    this.systemOut = systemOut;
    // Topics are copied into a list sorted without regard to case, which fixes the order shown in
    // the subscription listing.
    this.topics = sortTopics(shortTopics);
    this.filter = filter;
    this.subscribtionId = subscribtionId;
  }

  private List sortTopics(Set shortTopics)
  {
    ArrayList sortedOptions = new ArrayList();
    sortedOptions.addAll(shortTopics);
    Collections.sort(sortedOptions, new Comparator() 
    {
      public int compare(Object o1, Object o2)
      {
        return ((String)o1).compareToIgnoreCase((String)o2);
      }
    });
    return sortedOptions;
  }

  /**
   * Displays information from specified events.
   * 
   * @param event one of the peripheral events specified for listening.
   */
  public void handleEvent(Event event)
  {
    // Each event is formatted into its own buffer and written in one call, so output from
    // concurrent events is less likely to interleave.
    ByteArrayOutputStream byteArray = new ByteArrayOutputStream(4096);
    PrintStream out = new PrintStream(byteArray, false);
    try
    {
      out.println("PERIPHERAL EVENT HANDLER : " + subscribtionId);
      PCommandsUtils.printChars(out, '-', 100, true);
      PeripheralCommandsUtils.printPropertyInfo("EVENT", event.getTopic(), true, out, 30, 0);
      String[] eventProps = event.getPropertyNames();
      // Properties are sorted by name so the printed order is stable.
      Arrays.sort(eventProps);
      for (int i = 0; i < eventProps.length; i++)
      {
        String eventProperty;
        Object eventPropertyObj = event.getProperty(eventProps[i]);
        // The check on the property's class comes before the name checks, so an array value is
        // always printed as an array even for the named keys. A null property value would throw
        // here.
        if((eventPropertyObj.getClass()).isArray())
        {
          eventProperty = PeripheralCommandsUtils.arrayToString(eventPropertyObj);
        }
        else if(eventProps[i].equals("peripheral.interface"))
        {
          // The named peripheral properties are expected to hold Integer values, and the timestamp
          // a Long; any other type throws ClassCastException.
          eventProperty = PeripheralCommandsUtils.getInterfaceTypeName(((Integer)eventPropertyObj).intValue());
        }
        else if(eventProps[i].equals("peripheral.status"))
        {
          eventProperty = PeripheralCommandsUtils.getPeripheralStatus(((Integer)eventPropertyObj).intValue());
        }
        else if(eventProps[i].equals("peripheral.error.code"))
        {
          eventProperty = PeripheralCommandsUtils.getPeripheralError(((Integer)eventPropertyObj).intValue());
        }
        else if(eventProps[i].equals("peripheral.driver.status"))
        {
          eventProperty = PeripheralCommandsUtils.getDriverStatus(((Integer)eventPropertyObj).intValue());
        }
        else if(eventProps[i].equals("peripheral.driver.operation"))
        {
          eventProperty = PeripheralCommandsUtils.getDriverOperation(((Integer)eventPropertyObj).intValue());
        }
        else if(eventProps[i].equals("peripheral.driver.error.code"))
        {
          eventProperty = PeripheralCommandsUtils.getDriverError(((Integer)eventPropertyObj).intValue());
        }
        else if(eventProps[i].equals("timestamp"))
        {
            // Formats the timestamp as ISO-8601 with a comma before the milliseconds and the
            // offset, for example 2020-01-02T03:04:05,678+02:00.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss,SSSXXX");
            Date date = new Date(((Long)eventPropertyObj).longValue());
            eventProperty = dateFormat.format(date);
        }
        else
        {
          eventProperty = eventPropertyObj.toString();
        }
        PeripheralCommandsUtils.printPropertyInfo(eventProps[i], eventProperty, true, out, 30, 0);
      }
      PCommandsUtils.printChars(out, '-', 100, true);
      byteArray.writeTo(systemOut);
    } 
    catch (IOException e)
    {
    }
  }

  /**
   * Registers the current instance of the Peripheral Event Handler to the specified events. Creates an event
   * service registration for this object, or updates its properties if it is already registered.
   * 
   * @param bc the current bundle context.
   */
  public void register(BundleContext bc)
  {
    Hashtable props = new Hashtable();
    // Short options are replaced by their full topic names before registration.
    props.put(EventConstants.EVENT_TOPIC, PeripheralEventHandler.getTopicsFullName(topics));
    if (filter != null)
    {
      props.put(EventConstants.EVENT_FILTER, filter);
    }
    props.put("mbs.events.handlerPriority", Activator.priority);
    // The first call registers the service; later calls only replace its properties.
    if (servReg == null)
    {
      servReg = new SecurityUtil(false).registerService(EVENT_HANDLER_CLASS, this, props, bc);
    } 
    else
    {
      servReg.setProperties(props);
    }
  }

  /**
   * Removes the events service registration for this instance of event handler.
   */
  public void unregister()
  {
    // After unregister, servReg still holds the old registration, so a second call calls
    // unregister on it again.
    if (servReg != null)
    {
      servReg.unregister();
    }
  }

  public String getSubscriptionId()
  {
    return subscribtionId;
  }
  
  public String getFilter()
  {
    return filter;
  }

  public List getTopics()
  {
    return topics;
  }
  
  /**
   * Linear reverse lookup; returns null for a topic that has no short form.
   */
  public static final String getTopicShortName(String topic)
  {
    for (Iterator it = EVENT_TOPICS.keySet().iterator(); it.hasNext();)
    {
      String key = (String) it.next();
      if (EVENT_TOPICS.get(key).equals(topic))
      {
        return key;
      }
    }
    return null;
  }

  private static final String[] getTopicsFullName(List shortTopics)
  {
    List topics = new ArrayList();
    for (Iterator it = shortTopics.iterator(); it.hasNext();)
    {
      // If "-a" is present, all full topics are added once and any other entries are ignored.
      // Unknown short names are skipped.
      if (shortTopics.contains("-a"))
      {
        topics.addAll(PeripheralEventHandler.EVENT_TOPICS.values());
        break;
      }
      else
      {
        String topic = (String) it.next();
        if (PeripheralEventHandler.EVENT_TOPICS.get(topic) != null)
        {
          topics.add(PeripheralEventHandler.EVENT_TOPICS.get(topic));
        }
      }
    }
    return (String[]) topics.toArray(new String[topics.size()]);
  }
}
