package com.zalnoren.mbs.impl.services.zigbee.hdm.adapter;

import com.zalnoren.mbs.services.zigbee.ZigBeeException;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Class, responsible for handling of ZigBee events,
 * related to the ZigBee network discovery procedure.
 */
public class ZigBeeDiscoveryHandler implements EventHandler
{
    /**
     * The associated ZigBee home protocol adapter.
     */
    private final ZigBeeHomeProtocolAdapter adapter;

    /**
     * The bundle context to be used for registering of the event handlers.
     */
    private final BundleContext bc;

    /**
     * The registration of the ZigBee discovery event handler.
     */
    private ServiceRegistration handlerReg;

    /**
     * Flag indicating that the handler is not open.
     */
    private boolean closed = true;

    /**
     * Creates a new instance, traking ZigBeeDiscovery
     * events which appear as a consequences of periodical or triggered on
     * demand discovery.
     * 
     * @param adapter the associated ZigBee home protocol adapter.
     * @param bc the bundle context to be used for registering of the event handlers.
     */
    public ZigBeeDiscoveryHandler(ZigBeeHomeProtocolAdapter adapter, BundleContext bc)
    {
        this.adapter = adapter;
        this.bc = bc;
    }

    /**
     * Initializes the set of the class fields, registers the handler.
     */
    public void open()
    {
        // As with the devices handler, the closed flag keeps registration to a single call even if
        // open is invoked repeatedly.
        if (closed)
        {
            closed = false;
            if (handlerReg == null)
            {
                Activator.log.info("[ZigBeeDiscoveryEventHandler] Registering ZigBeeDiscovery handler");
                Dictionary properties = new Hashtable(2, 1);
                if (Activator.EVENT_HANDLER_PRIORITY != null)
                {
                    properties.put("mbs.events.handlerPriority", Activator.EVENT_HANDLER_PRIORITY);
                }
                // Only the two discovery topics are subscribed, so any other topic reaching
                // handleEvent is ignored.
                properties.put("event.topics", new String[]{
                            "com/zalnoren/mbs/services/zigbee/discovery_started", 
                            "com/zalnoren/mbs/services/zigbee/discovery_finished"});
                this.handlerReg = bc.registerService(EventHandler.class.getName(), this, properties);
            }
        }
    }

    /**
     * Unregisters the handler.
     */
    public void close()
    {
        if (!closed)
        {
            closed = true;
            if (handlerReg != null)
            {
                Activator.log.info("[ZigBeeDiscoveryEventHandler]"
                        + " Unregistering ZigBeeDiscovery handler");
                this.handlerReg.unregister();
                this.handlerReg = null;
            }
        }
    }

    /**
     * Handles the ZigBee discovery events. The event handler distinguishes
     * the discovery started and discovery finished topics.
     *
     * @param event The received event to be processed.
     */
    public void handleEvent(Event event)
    {
        // Events delivered after close are ignored.
        if (this.closed)
        {
            return;
        }

        String topic = event.getTopic();
        String connectionPid = (String)event.getProperty("pan.service.pid");
        if (connectionPid == null)
        {
            Activator.log.error("[ZigBeeDiscoveryEventHandler]"
                    + " Connection PID not availabe in ZigBee event : " + event, null);
            return;
        }

        if (Activator.log.getDebug())
        {
            Activator.log.debug("[ZigBeeDiscoveryEventHandler]"
                    + " Processing ZigBee discovery event with topic " + topic, null);
        }

        // A failure while processing one event is logged, and the handler stays registered for
        // later events.
        try
        {
            if ("com/zalnoren/mbs/services/zigbee/discovery_started".equals(topic))
            {
                this.adapter.processDiscoveryStarted(connectionPid);
            }
            else if ("com/zalnoren/mbs/services/zigbee/discovery_finished".equals(topic))
            {
                this.adapter.processDiscoveryFinished(connectionPid);
            }
        }
        catch (ZigBeeException zbe)
        {
            Activator.log.error("[ZigBeeDiscoveryEventHandler]"
                    + " Error while processing ZigBee discovery event with topic "
                    + topic, zbe);
        }
    }
}
